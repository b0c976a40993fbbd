/*
 * Runs an audio playlist screen with a track list, transport controls, a seek bar and a track-info
 * dialog. Playback happens in a bound AudioService, and each row's download and cache state comes
 * from a bound AudioCacheService. The playlist is either built at once from array resources or,
 * when expandable, loaded or expanded by the playlist manager service, whose broadcasts replace
 * the activity's playlist and pass it on to the audio service. Button and menu actions become
 * intents to the audio service, whose broadcasts in turn drive the title, seek bar, play/pause
 * buttons and the blinking time shown while paused. Shuffle and repeat modes persist in shared
 * preferences and are read back whenever a mode is needed, while services and receivers are held
 * only between onStart and onStop.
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
 * Acts as the click listener for the transport buttons and as the row click and row context menu
 * listener of the PlaylistAdapter built in refreshList. Most state lives in fields shared by
 * lifecycle callbacks, the two service connections, four broadcast receivers and the cache status
 * task, so a change along one path usually needs a look at the others.
 */
public class Audio292426 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs opened with showDialog. DIALOG_GETTING_TRACK_INFO shows a
     * spinner while its onPrepareDialog starts the lookup. DIALOG_TRACK_INFO shows the result and
     * is removed on close, so its view is rebuilt each time.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups, also used as permission request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Each value travels from the context menu group through pendingType and the permission
     * request code back to onRequestPermissionsResult. These values must therefore stay distinct
     * from the other group ids (4, 6 and 11 to 19) and from the settings request code 50.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable is its one user here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * "no track" string when the service stops or reports new now-playing text.
     */
    private String statusText;

    /**
     * Sound request waiting on a permission dialog, the runtime permission prompt or the system
     * settings screen. A value of -1 in either field means nothing is waiting, and the flow resets
     * both to -1 once the request is answered, refused or dismissed.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;
    /**
     * One Toast reused by showToast, so quick taps on the mode indicators replace the message
     * instead of queueing a new toast for each tap.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and for a mode indicator that is on. applyColors replaces both
     * initial values and derives unselectedColor, the tint for an indicator that is off.
     */
    private int selectedColor = 0xDFFFFFFF;
    private int unselectedColor = 0xDFFFFFFF;

    /**
     * serviceStarted marks a bind that has already been requested, so onStart and playTrack do not
     * ask again before onServiceConnected sets serviceBound. onStop clears both flags after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Set as soon as bindService is called rather than when the connection arrives, so onStop also
     * unbinds a binding that is still pending.
     */
    private boolean cacheBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStatusTask cacheStatusTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareContextOption = true;
    private boolean showShareMenuOption = true;
    /**
     * Phase of the blink: false means the next tick hides the current time, and true means the
     * next tick shows it.
     */
    private boolean blinkOn = false;
    /**
     * Created on the main thread together with the activity, so runnables posted to it run on the
     * main thread whatever thread posts them.
     */
    private final Handler handler = new Handler();

    private AudioService audioService;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int displayRotation = -1;

    int appInfoId = -1;

    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist the list shows. After onServiceConnected adopts the service's copy, it can be the
     * very object the service plays, so changes such as shuffling then reach both at once.
     */
    private Playlist playlist;
    /**
     * True when the playlist comes through the playlist manager. It decides whether onStop saves
     * the list and whether onRestart reloads or re-expands it, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    private CacheBinding cacheBinding;
    /**
     * When true, the next service connection or list refresh starts track 0; onCreate clears it on
     * every creation.
     */
    private boolean pendingRefresh;
    /**
     * Menu item for the refresh action. It is null before the menu exists and when the menu drops
     * the action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh action; it follows playlistExpandable and is kept
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Track info dialog state. These fields go into the instance state, so a recreated activity
     * reopens the dialog with the same text and scroll position.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoStats;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. The progress dialog's onPrepareDialog reads it, and it
     * is cleared when the lookup ends, fails or is cancelled, so a recreation does not repeat a
     * finished lookup.
     */
    AudioItem pendingItem;
    /**
     * Running lookup, kept so that cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewHtml: a live stream with this URI skips the metadata fetch. The value
     * is saved to and restored from the instance state.
     */
    volatile String lastErrorHtml;
    /**
     * Connection to AudioService. Each time the binding comes up, it brings the seek bar, the
     * blink, the playlist and the mode indicators in line with the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object itself, so its methods and
            // fields are called directly here and throughout the activity.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, title and buttons show the service's current track
            // before the playlist is touched.
            updateSeekBar();
            // A service that is already paused shows the blinking time at once, just as a later
            // pause broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Give the service this activity's playlist if it has none. If the service
            // already holds the same list, use the service's copy.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-empty service list that differs from this one is left untouched. In
                    // that case the activity and the service hold different lists, and
                    // isPlayingPlaylist stays false.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoplay off in both branches, so handing over the list
                        // does not start playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter switches to the adopted object, so its rows follow the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh asked for before the service connected is carried out here by starting
                // the first track.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators show the modes saved in preferences, not those of the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this only when the service is lost unexpectedly, not on
            // unbindService. audioService keeps its value here; serviceBound alone records the
            // loss.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio service: the service object is reached through the
            // binder's reference.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Queues a load of the cache file named for this screen, then starts the status pass.
            // The pass itself returns early until a playlist exists as well.
            cacheService.queueLoad("Audio292426_cache.dat");

            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears cacheBinding together with the bound flag. cacheService itself is cleared in
            // onStop.
            cacheBinding = null;
        }
    };

    /**
     * Builds "audio_event" by lowercasing the type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each tick flips the current time view between shown and hidden. Since blinkOn starts false,
     * the first tick hides the time and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the visibility of timeCurrentView
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Used when the service reports a pause and when it is found already paused on connect.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * When the time view has been looked up, this stops the timer and leaves the time visible,
     * whatever phase the blink was in. blinkOn is not reset, so the next blink may begin by hiding
     * or by showing.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text is stored even when the view cannot be found yet, so onSaveInstanceState keeps it.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Builds share text for a row. For title "Song", artist "Ann", an empty album and year "1999",
     * the inner text is "Song (Ann, 1999)". A remote item then adds a space and its URI. The
     * result is finally passed through the listening_to string resource.
     */
    private String nowPlayingText(AudioItem item) {

        // Build the "now playing" text for the item
        String nowPlaying;
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                nowPlaying = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Remote items carry their URI in the text, so a shared message names where the
                // audio lives.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the URI stands alone; without either, the inner text is empty.
                nowPlaying = ((item.uri != null) && (item.uri.length() > 0)) ? item.uri : "";
            }
        } else {
            nowPlaying = "";
        }

        // Create "listening to" text that's ready for sharing
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Looks the view up on first use and keeps the reference afterwards.
     */
    private void setTimeCurrent(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }
    private void setTimeTotal(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }
    /**
     * Polls the service once per second while it plays. Each run copies the position to the seek
     * bar and the time text, then reposts itself only if playback continues, so the loop ends on
     * its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // The service reports -1 when it has no position. The bar gets the -1 as is,
                    // and the text falls back to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets a track as ringtone, notification or alarm sound once settings write access is known.
     * The request is stored first because it may only be completed later, in
     * onRequestPermissionsResult or onActivityResult.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user declined before, an explanation dialog comes first, and the permission
            // prompt follows only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending REQUEST_ value, which
                                        // onRequestPermissionsResult maps back to a sound type.
                                        ActivityCompat.requestPermissions(Audio292426.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND and
            // REQUEST_ALARM_SOUND map to the matching RingtoneManager types, and any other value
            // does nothing.
            switch (type) {
                case REQUEST_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is done, so it is cleared and a later result cannot replay it.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the user to grant system settings write access, which the sound entries need before
     * storage permission is checked. OK leads to the system screen for this app. The negative
     * button or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                                // Request code 50 is matched in onActivityResult, which checks the
                                // permission again rather than relying on the result code.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * The same click listener serves OK and Cancel, so it must switch on which. Dismissing by back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row, then the
     * type rules, and each failure shows its own toast. Only after all of them pass does
     * SetRingtoneService receive the item, the playlist folder and the RingtoneManager type. Its
     * outcome comes back as broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused for every sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type is refused on a device without telephony;
                        // notification and alarm sounds still go ahead.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work moves to a started service, so it continues even if the
                        // activity stops right after.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants. setAsSound receives only
     * those three from its callers here.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Null or empty messages are ignored.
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
     * Play and pause swap visibility. Pause shows only when the service is playing and holds this
     * activity's playlist, so playback of another list leaves play showing here.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
     * SEQUENTIAL and any other mode reset the icon and use the off tint. SHUFFLE only retints,
     * keeping whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both lists, the indicator and preferences, then toasts the message
     * if there is one. Turning shuffle on reshuffles the activity's list. The service's list is
     * reshuffled only when there is no activity list or when its order differs from the
     * activity's.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // This named preferences file holds both modes; the list scroll position lives apart, in
        // getPreferences. commit writes before returning.
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon with the off tint. ONE_TRACK uses the
     * repeat-one icon, and ALL_TRACKS the plain icon with the on tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, the mode also goes to the service directly through setRepeatMode,
     * besides being set on the activity's list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Starts the given row. The item comes from the adapter, so a position the adapter cannot
     * resolve sends nothing. Without a service reference nothing is sent either, though the
     * playlist's current index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {

                // Set the playlist in the service and start it playing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The play intent goes through startService, so playback keeps running after the
                // activity unbinds; TRACK_INDEX picks the row.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached title view makes updateSeekBar fetch the service's
                // now-playing text again, since it sets the title only while this reference is
                // null.
                trackTitleView = null;
                // Update the current time and the progress bar.
                if (!serviceBound) {
                    // When not yet bound, this binds with the same intent and lets
                    // onServiceConnected update the seek bar.
                    serviceStarted = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track array resources. A playlist
     * built from the path and the current modes, without the resources, is handed to the manager
     * before the intent is sent. The result arrives as a PLAYLIST_EXPANDED broadcast, and
     * SAVE_AFTER_EXPANDING has the manager also write the JSON file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio292426_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292426/playlist_775021_703316_292426";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio292426_PlaylistManager.setPlaylist(expander.build());

        // The manager receives resource ids, not the arrays, and reads the files, titles,
        // descriptions and types itself.
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292426_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292426_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292426_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292426_track_types);

        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292426_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Runs now, or once the menu is created if there is no menu item yet.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist, with maxCacheAge in milliseconds. A
     * PLAYLIST_LOADED broadcast delivers the list, and PLAYLIST_NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxCacheAge) {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.action.LOAD", null, this,
                Audio292426_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292426_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * The manager takes the playlist from a static setter, so the setter must run before the
     * intent is sent. It writes the same JSON file that loadPlaylist reads.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.action.SAVE", null, this,
                Audio292426_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292426_playlist.json");
        Audio292426_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist. It builds the adapter the first time and later swaps its list,
     * then scrolls to the row saved by saveListIndex.
     */
    private void refreshList() {

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292426));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Recover the list index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Defaults to row 0 when nothing was saved.
                int recoveredIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(recoveredIndex);
                }
            }

            // Starts the first track only when the service is stopped, or paused on another list,
            // so a list that is already playing keeps going. Once this case is handled,
            // pendingRefresh is cleared.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }

            // The new playlist's rows get their cache states
            startCacheStatusTask();
        }
    }

    /**
     * Runs the CacheStatusTask over the playlist, replacing one that is still running.
     */
    private void startCacheStatusTask() {
        if (playlist == null || cacheService == null) {
            return;
        }
        if (cacheStatusTask != null) {
            // cancel(true) also interrupts the old run. Its loop stops at the next isCancelled
            // check and its result is dropped, so only the new task updates the list.
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        // The task reads the playlist and both services through this reference.
        cacheStatusTask.activity = this;
        cacheStatusTask.execute();
    }

    /**
     * Saves the first fully visible row, or 0 if none is fully visible, together with the
     * playlist's player state and current index. refreshList reads listIndex back.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == RecyclerView.NO_POSITION) {
                visibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);
                    if (playlist != null) {
                        if (playlist.playerState != null) {
                            editor.putString("playerState", playlist.playerState.name());
                        }
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The preference is the source of the mode: an absent value gives OFF. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode prefRepeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            prefRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (prefRepeatMode == null) {
            if (playlist != null) {
                prefRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                prefRepeatMode = audioService.getRepeatMode();
            } else {
                prefRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return prefRepeatMode;
    }

    /**
     * Works like getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode prefShuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            prefShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (prefShuffleMode == null) {
            if (playlist != null) {
                prefShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                prefShuffleMode = audioService.getShuffleMode();
            } else {
                prefShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return prefShuffleMode;
    }

    /**
     * True when the service holds a list that isSameAs this one, whether or not that list is
     * playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) write access needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony and counts as not a phone. A missing
     * TelephonyManager is treated as a phone.
     */
    private boolean isPhoneDevice() {
        boolean isPhone;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager != null) {
            isPhone = (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            isPhone = true;
        }
        return isPhone;
    }

    private boolean isCachedFileAvailable(AudioCacheService cacheService, String uri) {
        // True only with a cache service, a non-empty uri and an existing file at the service's
        // path for it.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Puts the refresh_progress layout in place of the refresh icon, or remembers the request in
     * refreshPending until the menu item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending too, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * Leaves the total time text as it is.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Looks the seek bar up each time, since onStop drops the cached one. The bar is enabled only
     * when the service holds this list; its max is then the track duration, and both time texts
     * follow the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingPlaylist()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Refreshes the title only when no title view is cached, which playTrack and
                    // onStop arrange.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // Starts the once-per-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. User drags update the time text at once but
                // reach the service only while it holds this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No current track to update. Disable the seek bar.
                seekBar.setEnabled(false);
            }
        }
    }

    // Passes a newly loaded playlist to the service, keeping the current track if it is still in the list
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {

                // reset must run before matches and isSameAs are called below.
                Playlist.reset();

                // When the service's list already matches the activity's, the new list is handed
                // over without carrying the position across.
                if (!currentPlaylist.matches(playlist)) {

                    // A service list unrelated to the new one stays in place, and the method
                    // returns without handing anything over.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Example: the service list's index is 3, but the service plays item Y. If Y
                    // sits at index 5 of the new list, found by identity or by URI, the new list's
                    // current index becomes 5.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            (!AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        // The position in the current playlist doesn't match the service's track.
                        // Find the position and use that instead.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or past the end leaves the new list's own index alone.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // With no service list at all, the new list is handed over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Delegates to the shared helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292426_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the screen and decides where the playlist comes from; services and receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio292426_activity_title);

        // Inflate the playback controls into the music_controls stub.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // one from the stub.
            controlStub.setInflatedId(ViewStub.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Assign click listeners to the controls.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler: this method and several later handlers use
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Make sure we have an Activity ID
        if (appInfoId == -1) {
            // Resolves the app name resource once; it feeds the share text used when no track text
            // exists.
            appInfoId = AppInfo.getAppNameResId(this);
        }

        // Recover track info state
        boolean gettingTrackInfo = false;
        // Restores the track info dialog state, the status text and the refresh flags that
        // onSaveInstanceState saved under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup was in progress, or its dialog was open.
            gettingTrackInfo = (pendingItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoStats = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Clear the temporary flag
        pendingRefresh = false;

        // Make sure we have a playlist to play.
        if (!Audio292426_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable when the track type and file arrays say so. The manager then owns the
            // playlist, and the list appears when it broadcasts.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292426_track_types, R.array.Audio292426_track_files);
            // Loading uses a maximum age of 0 while track info is involved, and otherwise 86400000
            // ms, which is 24 hours.
            if (playlistExpandable) {

                // Indicate in the action bar that we're loading or expanding the playlist.
                needRefreshAction = true;

                // The list adapter is created once the playlist is loaded or expanded.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
            } else {

                // The playlist is defined in array resources. Build it directly.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built here from the four arrays with the saved
                // modes and shown at once.
                expander.path = "Audio292426/playlist_775021_703316_292426";
                expander = expander.withResources(this,
                        R.array.Audio292426_track_files,
                        R.array.Audio292426_track_titles,
                        R.array.Audio292426_track_descriptions,
                        R.array.Audio292426_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {

            // On recreation these flags came from the saved state; only a fresh start recomputes
            // them while the manager is still busy.
            if (savedInstanceState == null) {
                // The playlist manager is still loading or expanding a playlist.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio292426_track_types, R.array.Audio292426_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh spinner is shown for expansion only, not for loading.
            if (Audio292426_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors to take the colors from the toolbar theme; onToolbarSwatchReady may
        // replace them later.
        applyColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed. The serviceStarted flag keeps a second
        // bind from being requested before the connection arrives.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            // This START intent is only bound, not started; playback is started later by play
            // intents sent through startService.
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls all four, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Ringtone service results are listened for only while the activity is started.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Manager results arrive only between onStart and onStop. For anything finished while
        // stopped, onRestart consults the manager's status instead.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service keeps each track's cache state; onStop unbinds it.
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Status, download and delete broadcasts from the cache service all lead to a list redraw.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Update the current time and the progress bar.
        updateSeekBar();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; the next onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastErrorHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View trackInfoView = this.trackInfoView;
        // The scroll offset is read live from the dialog only while it shows. Otherwise no offset
        // is saved, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        // The stream stats text is stored under "TrackInfoShoutcast", the key onCreate reads it
        // back from.
        state.putString("TrackInfoShoutcast", trackInfoStats);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs; other ids go to the superclass.
        Dialog dialog;
        switch (id) {

            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the text
                // views and the scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                                // The next track's info gets a fresh dialog.
                                removeDialog(DIALOG_TRACK_INFO);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                                removeDialog(DIALOG_TRACK_INFO);
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back or an outside touch cancels the running lookup and discards the dialog.
                // With no task running, the dialog closes without being removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancel the pending track info request
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the dialog from the trackInfo fields. For each of artist, album, year, stream
            // stats and description, a non-empty value shows its heading, divider and text, while
            // a null or empty value hides all three.
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoStats != null) && (trackInfoStats.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoStats);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The stored scroll offset is applied in a posted runnable after the
                            // current pass, so it acts on text that has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // onPrepareDialog runs on every showDialog, so opening the progress dialog is what
            // starts the lookup for pendingItem.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get server metadata; other items get their tags from the asset
                    // or from the stream at their URI.
                    if (item.type.isLiveStream()) {
                        // Read the stream's metadata unless the URI matches lastErrorHtml
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            // The listener receives the result. trackInfoTask is kept so that
                            // cancelling the progress dialog or onDestroy can cancel the fetch.
                            MetadataFetchTask task = new MetadataFetchTask(new Audio292426_StreamInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A URI equal to lastErrorHtml skips the network call and shows the
                            // dialog with empty stream info.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new Audio292426_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            // Read the tags of a bundled asset
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folderPath = (playlist != null) ? playlist.folder : null;
                                // Example: folder "music" and uri "song.mp3" open
                                // "music/song.mp3"; an empty or missing folder opens "song.mp3".
                                String sourcePath = (folderPath != null && !"".equals(folderPath)) ? folderPath + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(sourcePath)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // Opening the asset failed, so the lookup is cleared and the
                                // fallback is posted instead of running inside onPrepareDialog.
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio292426_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Items that are neither streams nor assets are read by URI.
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, the progress dialog removes itself, with a toast. The
                    // removal is posted rather than done inside onPrepareDialog.
                    handler.post(new Audio292426_TrackInfoErrorToast(this));
                }
                break;
            }
        }
    }

    // Fill the track info fields from the item and its stream metadata
    private void fillTrackInfo(AudioItem item, StreamInfo trackInfo) {
        // Compared by reference with StreamInfo.empty(); any other non-null value counts as real
        // metadata. Example: item title "Radio" and song title "Tune" give "Radio", two line
        // breaks, then "Tune".
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // max listeners and bitrate, each taken from a formatted string resource.
            trackInfoStats = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoStats = "";
        }
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections;
        // only the title, stats and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a lookup. The task and the pending item are cleared at once, and the dialog swap is
     * posted to the main thread through handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog goes first. The fields are then filled and the scroll
                    // reset before showDialog triggers onPrepareDialog, which reads them.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track info lookup: the task is done. (The track info callback and fallback call it
     * as the dialog's progress ends.)
     */
    static void clearTrackInfoTask(Audio292426 activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Starts the track info dialog about to show at its top.
     */
    static void resetTrackInfoScroll(Audio292426 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Forgets the track whose info was asked for, so a recreation does not ask again.
     */
    static void clearPendingItem(Audio292426 activity) {
        activity.pendingItem = null;
    }

    /**
     * False for a null URI, so a stream with no URI takes the empty-info path.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && (!uri.equals(lastErrorHtml));
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int bodyTextColor) {
        // -1 means no window color, and the control bar then keeps its background.
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        // A bodyTextColor of -1, which as a color int is opaque white, takes the theme path in
        // applyColors.
        applyColors(bodyTextColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * With -1, selectedColor comes from the toolbar theme's text color when the theme attribute
     * resolves, and otherwise keeps its current value. unselectedColor is then the theme's
     * inactive variant of it, or the same color without a theme.
     */
    private void applyColors(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                selectedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            selectedColor = themeColor;
        }
        unselectedColor = selectedColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            unselectedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), selectedColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(selectedColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(selectedColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start with the off tint; updateShuffleIndicator and updateRepeatIndicator
        // apply the on tint for modes that are on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(selectedColor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write settings screen opened by requestWriteSettings. The result code is
        // ignored, and the permission is checked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resumes the stored request, which may still ask for storage permission.
                if (pendingType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved here so refreshList can scroll back to the same row later.
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable playlists stay as built. Expandable ones are re-expanded if the manager
        // last expanded them, or reloaded with a 24-hour maximum age if it last saved them.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio292426_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable &&
                !Audio292426_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // A running status pass is stopped before the cache service reference is dropped below.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding does not call onServiceDisconnected, so the flags are cleared here;
        // audioService keeps its reference.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The same holds for the cache binding, so cacheService is cleared here because the
        // connection callback will not run.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }
        // The service connection starts blinking again when the player is paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clear instance variables
        if (trackInfoTask != null) {
            // A lookup still running is cancelled along with the activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the REQUEST_ value passed in setSoundWithPermission, and
        // pendingPosition still holds the row. A denial does nothing except clear the request.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the activity's playlist to the service before starting, so the play
            // button always plays this screen's list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Set the playlist in the service and start it playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Example: with the playlist's current index at 2, playback starts at row 2;
                    // without a playlist it starts at 0.
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list, prev and next go to the service. Otherwise
                // only the local cursor moves and the list is redrawn, without playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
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

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id and the action as its group id, which
        // onContextItemSelected reads back. Group 6 is track info and group 4 is share.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone device as well as its flag.
            if (showRingtoneOption && isPhoneDevice()) {
                menu.add(REQUEST_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(REQUEST_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(REQUEST_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareContextOption) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Context menu handling
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;

        // The item id carries the row position; -1 goes straight to the superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            Intent shareIntent;
            switch (menuItem.getGroupId()) {
                // The three sound groups check settings write access first. Without it the system
                // settings route is taken, and storage permission is asked for afterwards.
                case REQUEST_RINGTONE: {
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND: {
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case REQUEST_ALARM_SOUND: {
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_ALARM_SOUND, position);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                // Shares a row's text, using the app name when the text is empty.
                case 4: {
                    if (showShareContextOption) {

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            shareIntent = null;
                            if (audioItem != null) {

                                String shareText = nowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    // Create "listening to" text that's ready for sharing
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The track info is loaded when the progress dialog is prepared.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 download a downloadable, non-live item, with and without
                // autoplay. With a bound cache service the call is direct; otherwise an intent
                // starts the service, its AUTOPLAY extra matching the last download argument.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && !(audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && !(audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start the row.
                case 14: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // list the service holds; other rows do nothing.
                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean doRevert = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (doRevert) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean doRevert = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (doRevert) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Restart sets the saved progress for the row's URI to 0. When the row is the
                // service's current track, playback also seeks to 0. The list redraws only if
                // something changed.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean doListUpdate = false;
                        boolean doRevert = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (doRevert) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            doListUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                doListUpdate = true;
                            }
                        }
                        if (doListUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, directly or through an intent when the cache
                // service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // needRefreshAction decides whether the refresh item stays. A refreshPending request made
        // before the menu existed is started here once the item is found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Remove sharing if it is disabled
        if (showShareMenuOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries that match the modes saved in preferences.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                int menuItemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem currentShuffleItem = shuffleSubmenu.findItem(menuItemId);
                if (currentShuffleItem != null) {
                    currentShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem currentRepeatItem = repeatSubmenu.findItem(menuItemId);
                if (currentRepeatItem != null) {
                    currentRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

            // Prefers the service's now-playing text, skipping the "no track" text, plus the URI
            // of a remote current item. It otherwise uses the playlist's current row, and finally
            // falls back to the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
                        shareText += getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = nowPlayingText(audioItem);
                }

                // Create "listening to" text that's ready for sharing
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            // Saves the scroll position first, since the expanded list is shown again through
            // refreshList.
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The shuffle entries report handled as false, so the superclass also receives them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Repeat entries act only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        // Anything not handled here goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; neither one changes
     * the activity's state or views.
     */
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
     * Reacts to the audio service only while the service holds this activity's list, so broadcasts
     * about another playlist change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // A STATE extra that is null or not a PlaybackState name is ignored.
                    AudioService.PlaybackState state;
                    try {
                        // Example: a STATE extra of "Paused" maps to Paused, while null or an
                        // unknown name makes valueOf throw and the broadcast is dropped.
                        state = AudioService.PlaybackState.valueOf(playbackState);
                    } catch (RuntimeException e) {
                        return;
                    }
                    switch (state) {
                        // Preparing shows the new title, the pause button and a reset time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        // Stopped resets the bar and the time; a title other than "no track" is
                        // cleared.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows and reruns the status pass, so the
                    // current row's cache state follows playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state
                    startCacheStatusTask();
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the media progress bar
                    if (seekBar != null) {
                        // The position arrives in the extra, or 0 if it is absent.
                        int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text shows "no track". Real text is blanked while the
                    // service is stopped, unless the title already reads "no track".
                    String nowPlayingText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)
                        && "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    // Reached for ERROR only; TRACK_CHANGED changes nothing. The message replaces
                    // the title when present.
                    String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    /**
     * Applies playlist manager results. Loaded and expanded lists replace the activity's list,
     * keep the modes saved in preferences and go to the service. A failed load falls back to
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the list is replaced: the service counts as being on this list if
                // it has no list or holds the old one.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes come from preferences before the swap, so the new list keeps them.
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio292426_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // Keep the current playback modes
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // applyPlaylistToService may leave an unrelated service list alone, but the
                    // isServicePlaylist branch below still hands the new list over when the
                    // service was on the old one.
                    applyPlaylistToService(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back to the JSON file.
                    savePlaylistToFile();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // After the swap, the time blinks again if the service is on this list and
                    // paused.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so expansion rebuilds the list.
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, but without the save, since expansion was already asked
                // to save, and with the spinner stopped at the end.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio292426_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // Keep the current playback modes
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    applyPlaylistToService(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the spinner even when the manager returned no list.
                stopRefreshAnimation();
            } else if (!"com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalrizo.bngjtdgjjdnme.Audio292426.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name, and valueOf throws if it is not one. Only
                // ERROR_EXPANDING stops the refresh spinner.
                String status = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Background pass that reconciles every row's cache entry with the files on disk and with the
     * player, returning whether the list needs a redraw. It runs on the AsyncTask executor and
     * redraws on the main thread in onPostExecute.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set before execute; the task reads the playlist and both services through it.
         */
        Audio292426 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean needRedraw;
            // The service is read once, since onStop may clear the field while this runs.
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;

            if ((activity.playlist != null) && (cacheService != null)) {

                // Read once per pass. While the cache is disabled, every finished entry counts as
                // missing.
                boolean cacheAvailable = NetworkUtils.isCacheEnabled();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another list, each use of equalsCurrent below is
                    // paired with isPlaylistPlaying, so no row counts as current.
                    AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    needRedraw = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean equalsCurrent = AudioItem.areSame(audioItem, currentItem);

                            if (cacheService.contains(uri)) {
                                CacheItem cacheEntry = cacheService.getItem(uri);
                                // A finished entry whose file is gone, or any finished entry while
                                // the cache is disabled, is marked unfinished.
                                if (cacheEntry.finished && !(cacheAvailable && activity.isCachedFileAvailable(cacheService, uri))) {
                                    cacheService.setFinished(uri, false);
                                    needRedraw = true;
                                }
                                CacheItem.CacheState localState = cacheEntry.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the item can be downloaded and is not live.
                                if (canDownload && (localState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((localState == CacheItem.CacheState.PLAYING || localState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !equalsCurrent)) {
                                    // Playing or streaming marks left on a row that is no longer
                                    // current become STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needRedraw = true;
                                }
                            }

                            // Match the cache item state to the service state for the current track
                            if (isPlaylistPlaying && equalsCurrent) {
                                // The current row mirrors the player: STREAMING or PLAYING while
                                // playing, and PAUSED while paused. Any other player state leaves
                                // the row unchanged, and each write asks for a redraw.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needRedraw = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needRedraw = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRedraw = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the finished check runs.
                    int trackCount = activity.playlist.size();
                    needRedraw = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).finished
                                    && !(cacheAvailable && activity.isCachedFileAvailable(cacheService, uri))) {
                                cacheService.setFinished(uri, false);
                                needRedraw = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                needRedraw = false;
            }

            // The flag is returned boxed, since the task's types are raw Object.
            return new Boolean(needRedraw);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needRedraw = (Boolean) result;
            // A cancelled task or a pass that changed nothing leaves the list as it is.
            if (!isCancelled() && needRedraw && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
