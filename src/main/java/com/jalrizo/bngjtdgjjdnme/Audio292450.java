/*
 * An audio player screen that lists a playlist in a RecyclerView above a control bar with play,
 * pause, previous, next, shuffle, repeat and a seek bar, and that drives playback through a bound
 * AudioService. A bound AudioCacheService keeps a per-track cache state, and CacheUpdateTask
 * reconciles that state with the files on disk and with the player. The playlist is built straight
 * from resource arrays, or, when it is expandable, comes from a playlist manager service that
 * loads a saved file or expands the arrays and answers with broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers the receivers; onStop saves, cancels, unbinds and
 * unregisters them, and the receivers and connections keep the seek bar, buttons, title and row
 * states in step with the player. Row context menus set a track as ringtone, notification or alarm
 * sound through a chain of permission checks, share it, or fetch its info into a dialog that
 * survives recreation through the saved-instance bundle.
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
 * The activity is its own click listener for every control button and also the adapter's row-click
 * and context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio292450 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * A static helper that every instance of this activity shares; here it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Returned as the analytics activity type, and lowercased by getAnalyticsEvent into the event
     * name "audio_event".
     */
    private static final String CLASS_PREFIX = "Audio";
    /**
     * This shared preferences file holds only the shuffle and repeat modes. The list scroll
     * position, player state and current track go to the activity-private file from getPreferences
     * instead.
     */
    public static final String PREFS_NAME = "com.jalrizo.bngjtdgjjdnme.AudioActivity";
    protected static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    protected static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /**
     * The file name that is passed to the playlist manager for every load and save. PLAYLIST_ID
     * below is the path set on each PlaylistExpander built here.
     */
    protected static final String PLAYLIST_NAME = "Audio292450_playlist.json";
    protected static final String PLAYLIST_ID = "Audio292450/playlist_775021_703316_292450";
    /**
     * The cache connection passes this name to queueLoad as soon as the cache service connects.
     */
    private static final String CACHE_NAME = "Audio292450_cache.dat";
    /**
     * Each of these codes serves as the pendingRequestCode marker and also as the requestCode for
     * requestPermissions. onRequestPermissionsResult and checkStoragePermissionThenSet switch on
     * it to pick the RingtoneManager type.
     */
    protected static final int PERMISSION_RINGTONE = 1;
    protected static final int PERMISSION_NOTIFICATION = 2;
    protected static final int PERMISSION_ALARM = 3;
    /**
     * The request code for the system write-settings screen. Only onActivityResult reads it, and
     * only there does it resume the pending ringtone request.
     */
    protected static final int MODIFY_SYSTEM_SETTINGS = 50;
    protected String getActivityTypeForAnalytics() { return (CLASS_PREFIX); }

    /**
     * -1 marks an unset value; onCreate replaces it with AppInfo.getAppNameResId, and the share
     * actions then pass it to AppInfo.getAppName for their fallback text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * These hold a ringtone request across the write-settings and storage permission dialogs, with
     * -1 meaning none. Every denial, cancel or completed attempt resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * The last text given to setTrackTitle, recorded even when the title view is missing. It is
     * saved and restored with the instance state and compared against the no_track string.
     */
    private String statusText;
    /**
     * When true, the next adapter refresh or service connection starts track 0 and then clears the
     * flag. onCreate always starts with it false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Decides whether the playlist goes through the playlist manager. It also gates the save in
     * onStop and the reload in onRestart, and it is kept in the saved-instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * needRefreshAction keeps the refresh item in the options menu. refreshProgressPending records
     * a spinner that was asked for before that menu item existed.
     */
    private boolean needRefreshAction;
    private boolean refreshProgressPending;
    /**
     * True while the track info dialog is up; onSaveInstanceState stores it so the dialog content
     * can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    protected String getActivityTitleForAnalytics() { return(getString(R.string.Audio292450_activity_title)); }
    protected boolean isDetailActivity() { return(false); }
    protected boolean isParentReachable() {
        return(activityHelper.isReachable(this, "material"));
    }
    protected boolean isToolbarEnabled() { return(true); }
    protected boolean getHandleCustomWindowColor() { return(false); }
    protected void setContentView() { setContentView(R.layout.audio_main); }
    protected void onUserLeaveHint() { }
    public String[] getParentClassNamesArray() {
        return(this.getResources().getStringArray(R.array.activity_000_classes));
    }
    /**
     * Builds the share text for one track: the title, then the non-empty parts among artist, album
     * and year in parentheses joined by ", ", then the uri for remote tracks, all passed through
     * the listening_to format string. For example, title "Song", no artist, album "Live" and year
     * "1999" give "Song (Live, 1999)". A null track, or one with no title and no uri, formats an
     * empty description.
     */
    private String getTrackDescription(AudioItem track) {
        String description;
        if (null != track) {
            String title = track.title;
            if ((null != title) && (title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = ((null != artist) && (artist.length() > 0));
                boolean hasAlbum = ((null != album) && (album.length() > 0));
                boolean hasYear = ((null != year) && (year.length() > 0));
                // The parentheses are added only when at least one of the three parts is
                // non-empty; with none, the description is the bare title.
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // For remote tracks the uri follows the title part, separated by one space.
                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else {
                // With no title the uri alone is used, with no parentheses and with no second copy
                // of the uri, because the remote branch above is skipped.
                String uri = track.uri;
                if ((null != uri) && (uri.length() > 0)) {
                    description = track.uri;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }
        return(getString(R.string.listening_to, description));
    }

    /**
     * Stores the request in the pending fields, then checks the storage write permission. If it is
     * missing, this either shows a rationale dialog first or asks the system at once, and the
     * answer arrives in onRequestPermissionsResult. If it is already granted, the ringtone is set
     * right away and the pending fields are cleared.
     */
    private void checkStoragePermissionThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the permission is requested only after the
            // user presses OK in the confirm dialog. Cancel, back or a touch outside clears the
            // pending request instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // This reads the field rather than the parameter because
                                        // the click arrives later; the field still holds the code
                                        // stored above unless a newer request has replaced it.
                                        ActivityCompat.requestPermissions(Audio292450.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already granted, so the request code chooses the RingtoneManager
            // type directly. An unknown code does nothing but still clears the pending state.
            switch (requestCode) {
                case PERMISSION_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and, for the ringtone type only, that the device is a phone.
     * It then hands the item, the playlist folder and the type to SetRingtoneService. Each failed
     * check shows its own long toast instead.
     */
    private void setRingtoneFromItem(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (null != playlist) {
                AudioItem item;
                // A position the playlist rejects, including -1 after the pending state was
                // cleared, leaves item null and leads to the "could not get selected item" toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSetTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhone = isPhoneDevice();
                        // Notification and alarm sounds may be set on any device; a ringtone
                        // requires isPhoneDevice.
                        if (isPhone || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so only Marshmallow and
     * later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return (true);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any type other than the three
     * handled throws IllegalArgumentException.
     */
    private String getSetTypeName(int type) {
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
        return (name);
    }

    /**
     * A missing TelephonyManager counts as a phone. Otherwise any phone type other than
     * PHONE_TYPE_NONE does, so a device with no phone radio reports false.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((null == manager) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Stores the request in the pending fields and asks the user to confirm. On OK it opens the
     * system screen that grants this package the write-settings permission, and the flow resumes
     * in onActivityResult under MODIFY_SYSTEM_SETTINGS. Cancel, back or a touch outside clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                                startActivityForResult(intent, MODIFY_SYSTEM_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing the
     * dialog without a button runs cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save the result. The PlaylistExpander carries the saved shuffle and repeat modes and this
     * class's name. The reply comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * receiver stops the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio292450_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();
        // The built playlist is handed over through a static setter before startService, so it is
        // already in place when the service handles the EXPAND intent.
        Audio292450_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio292450_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio292450_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio292450_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio292450_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Asks the playlist manager to load the saved playlist file, limited to files no older than
     * maxAgeMillis. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * fall back to expandPlaylist. onCreate passes 0 while track info is being restored, and
     * onRestart passes the one-day value.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.action.LOAD", null, this,
                Audio292450_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Moves the activity playlist to the position, then, if the adapter has an item there and a
     * service exists, hands the playlist to the service with autoplay off and sends a play intent
     * carrying TRACK_INDEX. With no service yet, only the index moves.
     */
    private void playTrackAt(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (null != adapter) {
            audioItem = adapter.getItem(position);
        }
        if (null != audioItem) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", position);
                startService(intent);
                // updateSeekBar writes the now-playing title only while titleView is null, so
                // clearing it here makes the next update show the new track; setTrackTitle then
                // looks the view up again.
                titleView = null;
                // If the service is not bound, the play intent is reused to bind it.
                // serviceStarting stops onStart from binding a second time before the connection
                // arrives, and the connection callback then runs updateSeekBar.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Passes the current playlist through the static handoff first and then starts the SAVE
     * action, so the manager writes PLAYLIST_NAME from that object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.action.SAVE", null, this,
                Audio292450_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio292450_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the PlaylistAdapter on the first call and later only swaps its playlist. It then
     * restores the saved scroll position, may start playback when a refresh is pending, and reruns
     * the cache pass so the new rows get their cache states. Without a RecyclerView it does
     * nothing.
     */
    private void refreshAdapter() {
        if (null != recyclerView) {
            if (null == recyclerView.getAdapter()) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292450);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.setPlaylist(playlist);
                }
            }
            // This reads the activity-private preferences that saveListIndex writes, not the
            // PREFS_NAME file; with nothing saved the list scrolls to row 0.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (null != preferences) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Playback restarts at track 0 only if the service is stopped, or is paused on
            // different tracks. For example, a service paused on these same tracks is left alone.
            if (refreshPending && (null != playlist) && (null != audioService)) {
                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && !sameTracks)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
            // The new playlist's rows get their cache states.
            startCacheUpdateTask();
        }
    }

    /**
     * Applies the mode to the activity playlist, shuffling it when the mode is SHUFFLE, and to the
     * service's playlist. It then updates the indicator, saves the mode under PLAYLIST_MODE_PREF
     * and shows the optional state text as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String state) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentTracks;
                // A service list that hasSameOrder reports as matching the activity list is not
                // shuffled again. A list in another order, or any list when the activity has none,
                // gets its own shuffle.
                if (null != playlist) {
                    differentTracks = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    differentTracks = true;
                }
                if (differentTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                // commit writes at once, so the getSavedShuffleMode call from the next
                // shuffle-button press reads the new mode.
                editor.commit();
            }
        }
        if ((null != state) && (state.length() > 0)) {
            showToast(state);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            // SHUFFLE keeps the current drawable and only applies the active tint. SEQUENTIAL and
            // any other mode reset the icon and apply the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through its own setter rather than
     * through its playlist. The mode is then mirrored to the activity playlist, the indicator and
     * REPEAT_MODE_PREF, and the optional state text is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String state) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if ((null != state) && (state.length() > 0)) {
            showToast(state);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            // ONE_TRACK shows the repeat-one icon, ALL_TRACKS the plain icon with the active tint,
            // and OFF or any other mode the plain icon with the inactive tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only when both a service and a playlist exist and the service's playlist isSameAs this
     * one. Seeking, play/pause display, prev/next routing and every player broadcast are gated on
     * it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (null != audioService) {
            if (null != playlist) {
                Playlist servicePlaylist = audioService.getPlaylist();
                isPlaying = playlist.isSameAs(servicePlaylist);
            }
        }
        return (isPlaying);
    }

    /**
     * A null or empty uri, or no cache service, gives false without touching the file system.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String uri) {
        return ((null != cacheService) && (null != uri) && (uri.length() > 0) &&
                new File(cacheService.getPath(uri)).exists());
    }

    // Hands the freshly loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service that has no playlist yet
        // skips the matching and simply receives the new one.
        if ((null != audioService) && (null != newPlaylist)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.reset();
                // A service list that matches the activity's previous playlist skips the index
                // search. Otherwise the new playlist must hold the same tracks as the service's
                // list, or the method returns and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only while it still points at the
                    // item the service is playing. Otherwise the new playlist is searched by item,
                    // then by uri, and the index is set only if isValidIndex accepts the result.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state rides along on the playlist so that saveListIndex can store it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Until onCreateOptionsMenu has found the refresh item, the request is only remembered; that
     * method replays it once the item exists.
     */
    private void startRefreshProgress() {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressPending = false;
    }

    /**
     * Looks up the seek bar again each time, because onStop clears the field. The bar is enabled
     * only while the service plays this playlist; then it takes the track's duration and position,
     * shows both as times, and starts the once-a-second progressUpdater while playing. A position
     * or duration of -1 shows as "0:00".
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if ((null != audioService) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when titleView is null, which happens after
                    // playTrackAt or onStop cleared it.
                    if (null == titleView) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call. Only changes made by the user seek
                // the player, and only while this playlist is playing; the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && (null != audioService)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Handles the player's broadcasts. Each one is ignored unless the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // A null or unknown state name is ignored.
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (RuntimeException e) {
                        return;
                    }
                    switch (playbackState) {
                        // A new track is loading: the title is refreshed, pause is shown, blinking
                        // stops with the time left visible, and the bar and time reset to zero.
                        case Preparing:
                            if (null != audioService) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((null != blinkTimer) && (null != currentTimeView)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // The bar may be null after onStop, so it is looked up again. The title is
                        // cleared unless it already shows the no_track text.
                        case Stopped:
                            if (null == seekBar) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((null != blinkTimer) && (null != currentTimeView)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((null != statusText) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updateSeekBar starts progressUpdater again, which ends once playback
                        // stops.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((null != blinkTimer) && (null != currentTimeView)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // While paused, blinkTimer toggles the current-time view on and off; the
                        // other states stop it and leave the view visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (null != blinkTimer) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every row is rebound because the adapter's rows show per-track state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state.
                    startCacheUpdateTask();
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    if (null != seekBar) {
                        int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty now-playing text becomes the no_track string. A non-empty one is
                    // blanked while the player is stopped and the title is not already no_track;
                    // for example, a stopped player showing "Song" gets "".
                    String nowPlayingText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    if ((null == nowPlayingText) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((null != audioService) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (null != statusText) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title, and a missing message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if (null != errorMessage) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    /**
     * Registered in onStart for the cache service's status-change, downloaded and deleted
     * broadcasts; all three are handled the same way.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: the rows show it.
            if (null != recyclerView) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs the CacheUpdateTask over the playlist, replacing one that is still running.
     */
    private void startCacheUpdateTask() {
        // Returns until both the playlist and the cache service exist. refreshAdapter and the
        // cache connection both call this method, so whichever of them comes second starts the
        // pass.
        if ((null == playlist) || (null == cacheService)) {
            return;
        }
        if (null != cacheUpdateTask) {
            // cancel(true) stops the old pass at its next isCancelled check in the loop, and its
            // onPostExecute then does nothing.
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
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
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one, a missing saved file leads to an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, since isSameAs must
                // compare against the old list. No service gives false; a service with no playlist
                // yet gives true.
                boolean servicePlayingCurrentPlaylist =
                        (null != audioService) && ((null == audioService.getPlaylist()) ||
                                audioService.getPlaylist().isSameAs(playlist));
                // A new playlist always takes the modes stored in preferences, not whatever it was
                // loaded with.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio292450_PlaylistManager.getPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded list is written back through the manager once the saved modes
                    // have been applied to it.
                    savePlaylist();
                    if (servicePlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (null != audioService) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (null != blinkTimer) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This branch does the same work as the loaded case without savePlaylist, since
                // the expansion was asked to save, and without the seek bar and blink updates; it
                // always stops the spinner.
                boolean servicePlayingCurrentPlaylist =
                        (null != audioService) && ((null == audioService.getPlaylist()) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio292450_PlaylistManager.getPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (servicePlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant, because valueOf
                // throws IllegalArgumentException for any other string. Only ERROR_EXPANDING has
                // an effect.
                String statusText =
                        intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (null != statusText) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background pass over the playlist that reconciles each track's cache record with the file
     * on disk and with the player. It returns a Boolean that is true when any record changed, and
     * onPostExecute then rebinds all rows unless the task was cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio292450 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result;
            // The service is read once, since onStop may clear the field while this runs.
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if ((null != activity.playlist) && (null != cacheService)) {
                // The cache and auto-download settings are read once for the whole pass.
                boolean useCache = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (null != audioService) {
                    boolean samePlaylist =
                            activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service is on another playlist, every track is compared with an
                    // empty item, so no row counts as the current track.
                    if (samePlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null != audioItem) {
                            String uri = audioItem.uri;
                            boolean sameTrack = AudioItem.areSame(audioItem, currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A record marked finished loses that mark when caching is off or
                                // the cached file is gone. For example, with useCache false every
                                // finished record is reset.
                                if (cacheItem.finished && !(useCache && activity.cachedFileExists(cacheService, uri))) {
                                    cacheService.setFinished(uri, false);
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading when auto-download is allowed,
                                // except tracks that are not downloadable and live streams.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!samePlaylist || !sameTrack)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING from the player, or
                            // PAUSED when paused. A stopped player leaves the record as it is.
                            if (samePlaylist && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the finished-file check runs.
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null != audioItem) {
                            String uri = audioItem.uri;
                            if (cacheService.contains(uri) &&
                                    cacheService.getItem(uri).finished &&
                                    !(useCache && activity.cachedFileExists(cacheService, uri))) {
                                cacheService.setFinished(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (null != activity.playlist) {
                    boolean canCache = (null != activity.cacheService);
                }
                result = false;
            }
            return new Boolean(result);
        }
        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass, or one that changed nothing, leaves the rows alone.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (null != activity.recyclerView) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected final void onCancelled() { }
    }

    /**
     * At most one cache pass runs at a time: startCacheUpdateTask replaces it, and onStop cancels
     * it and clears the field.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * The running track-info lookup. The progress dialog's cancel, the callbacks and onDestroy
     * stop or clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats a live-stream uri equal to this value as not worth fetching, and the dialog
     * then opens with empty stream info. The value is kept across recreation in the bundle.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is saved as a parcelable so that, when the
     * framework re-shows the managed progress dialog after recreation, onPrepareDialog can start
     * the fetch again.
     */
    AudioItem gettingTrackItem;
    /**
     * The scroll offset and the section texts of the track info dialog. onPrepareDialog fills the
     * dialog from them, and the bundle keys below save and restore each one.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState find the section views
     * and the scroll view inside it.
     */
    private View trackInfoView;
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ends the track info lookup: the task is done. (The track info callback and fallback call it
     * as the progress dialog goes.)
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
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
        gettingTrackItem = null;
    }

    /**
     * Takes the result of a live-stream metadata fetch and does all UI work through handler.post,
     * so it may be called from any thread. The posted work removes the progress dialog, builds the
     * title and listener statistics, clears the other sections and shows the info dialog scrolled
     * to the top.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // StreamInfo.empty() is compared by identity and acts as the "no data" value.
                    // With real data and a song title, a station titled "Radio" playing "Tune"
                    // gets the title "Radio", two line separators, then "Tune".
                    if ((null != info) &&
                            (info != StreamInfo.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder shoutcastInfo = new StringBuilder();
                        // A nonzero online field selects the online status text. The status is
                        // followed by lines for current and unique listeners, peak, maximum and
                        // bitrate.
                        String onlineStatus = (info.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        shoutcastInfo.append(onlineStatus).append(newLine)
                                .append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)).append(newLine)
                                .append(getString(R.string.metadata_max_listeners,
                                        info.maxListeners)).append(newLine)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = shoutcastInfo.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata has no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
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
     * False for a null uri, or for one equal to lastBadHtml; any other uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return ((null != html) && !html.equals(lastBadHtml));
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace the text on screen rather than
     * queuing new toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((null != text) && (text.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static String getAnalyticsEvent() {
        return (CLASS_PREFIX.toLowerCase() + "_event");
    }

    /**
     * Both colours are recomputed by applyThemeColors from the toolbar theme or the swatch colour;
     * these are only the values before that first call.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * On connect, the service is taken from the binder and the seek bar and blink state are
     * brought up to date. An empty service is given this playlist with autoplay off, and a service
     * that already holds the same tracks has its Playlist object adopted by the activity and the
     * adapter.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (null != blinkTimer) {
                    blinkTimer.start();
                }
            }
            if ((null != playlist) && (null != audioService)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((null == servicePlaylist) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here the activity and the service share one Playlist object, so
                        // index and mode changes made by either are seen by both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh that was waiting for the player starts track 0 now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // queueLoad is given CACHE_NAME to load the stored cache records, and the cache pass
            // then runs if a playlist is already present.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.queueLoad(CACHE_NAME);
            startCacheUpdateTask();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheBound stays true here, so onStop still unbinds the connection.
            cacheService = null;
            cacheBinding = null;
        }
    };

    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Static, so its value is shared by every instance of this activity in the process.
     */
    private static boolean firstRun = true;
    /**
     * Null until the options menu is created, and also when the menu removed the refresh item;
     * startRefreshProgress and stopRefreshProgress check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * These views are looked up lazily by their setters. Setting a field to null forces a fresh
     * findViewById, which playTrackAt and onStop rely on.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;
    private AudioService audioService;
    /**
     * serviceBound is set once the connection arrives. serviceStarting is set as soon as a bind is
     * issued, so onStart and playTrackAt do not bind twice; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Each flag gates both the context-menu entry and the handling of its selection; all of them
     * start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Managed dialog ids for showDialog and removeDialog. They are unrelated to the context-menu
     * group ids, even though 2 and 3 appear in both.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Inflates the control bar, wires the buttons and the list, restores the track-info and
     * refresh state from the bundle, then picks the playlist source. The manager is left alone
     * while it is busy; an expandable playlist is loaded through it, and any other playlist is
     * built synchronously from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio292450_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != controlsStub) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own XML instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (null == controlsStub.inflate()) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        if (null != savedInstanceState) {
            boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // Track info counts as pending when either a fetch or the info dialog was in progress
            // at save time.
            trackInfoPending = (null != gettingTrackItem) ? true : wasShowing;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        refreshPending = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. A fresh start only works out the flags from the resource
        // arrays.
        if (!Audio292450_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292450_track_types,
                    R.array.Audio292450_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reuse a saved playlist up to one day old unless track info is being restored
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built on the main thread from the four
                // arrays and shown at once, without the manager or any broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio292450_track_files,
                        R.array.Audio292450_track_titles,
                        R.array.Audio292450_track_descriptions,
                        R.array.Audio292450_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (null == savedInstanceState) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio292450_track_types, R.array.Audio292450_track_files);
            }
            // An expansion already under way gets its spinner back; the spinner waits in
            // refreshProgressPending until the menu exists.
            if (Audio292450_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the colours from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a real colour.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    /**
     * Builds a row's menu with the row position as each item's id and the action as its group: 6
     * track info, shown only when the item exists, 1 ringtone, only on phone devices, 2
     * notification, 3 alarm and 4 share, each behind its enabled flag. An invalid position or a
     * missing playlist yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null != playlist) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (null != audioItem) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position,
                            0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && isPhoneDevice()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position, as set by onCreateItemContextMenu; an id of -1
        // goes straight to the base class.
        int position = item.getItemId();
        boolean result;
        if (position != -1) {
            // group ids are the ones given by the context menu and the playlist rows
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one chain: write-settings permission
                // first, then the storage permission, then setRingtoneFromItem. Each step may
                // pause for a dialog and resume from the pending fields.
                case 1:
                {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(PERMISSION_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
                        }
                    }
                    result = true;
                    break;
                }
                case 2:
                {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(PERMISSION_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
                        }
                    }
                    result = true;
                    break;
                }
                case 3:
                {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(PERMISSION_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM, position);
                        }
                    }
                    result = true;
                    break;
                }
                case 4:
                {
                    // The text is the track description, or the listening_to text with the app
                    // name when the description is empty. The chooser is started only when an item
                    // was found.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (null != playlist) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (null != audioItem) {
                                String text = getTrackDescription(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (null != intent) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                }
                case 6:
                {
                    // Only records the item and shows the progress dialog; onPrepareDialog for
                    // that dialog starts the actual fetch.
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            audioItem.type.isLiveStream();
                            gettingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                }
                case 11:
                {
                    // Downloads a downloadable, non-live track. A bound cache service gets the
                    // call directly; otherwise a DOWNLOAD intent with FROM_URI and AUTOPLAY true
                    // starts the service. Group 12 below differs only in AUTOPLAY false and the
                    // matching argument.
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((null != audioItem) && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (null != cacheService) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                }
                case 12:
                {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((null != audioItem) && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (null != cacheService) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; without it the selection is
                    // consumed and nothing happens.
                    if ((null != playlist) && (null != cacheService)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                }
                case 14:
                {
                    // Groups 14 and 15 both play the row from its start, the same as a row click.
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                }
                case 15:
                {
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                }
                case 16:
                {
                    // Pause (16) and stop (17) act only when this row is the current track of the
                    // playlist the service is playing; otherwise they are consumed silently.
                    if ((null != audioService) && (null != playlist)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                }
                case 17:
                {
                    if ((null != audioService) && (null != playlist)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;
                }
                case 18:
                {
                    // For the playing track this seeks the player to 0 and resets its cache
                    // progress; for any other row only the cache progress is reset, which needs
                    // the cache service. The rows are redrawn when either happened.
                    if ((null != audioService) && (null != playlist)) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (null != cacheService) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (null != cacheService) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case 19:
                {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            // Deletion goes to the bound cache service, or to a DELETE intent with
                            // FROM_URI when it is not bound.
                            if (null != cacheService) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }
                default:
                {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return (result);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (null == audioServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (null == setRingtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (null == playlistManagerReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292450.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The cache service keeps each track's cache state; the flag is set before binding, as
        // for the player, and onStop clears it after unbinding.
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (null == cacheServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheServiceReceiver, intentFilter);
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write it anyway.
        if (playlistExpandable && !Audio292450_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache pass is cancelled before the cache service is unbound, since the pass reads
        // that service.
        if (null != cacheUpdateTask) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // The player is unbound only if the connection has arrived. Both flags are reset so the
        // next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (null != audioServiceReceiver) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (null != cacheServiceReceiver) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // The service connection starts the blinking again when the player is paused.
        if (null != blinkTimer) {
            blinkTimer.stop();
        }
        if (null != currentTimeView) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The cached views are dropped so that the next start looks them up fresh; titleView being
        // null also makes updateSeekBar rewrite the title.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Only the cache connection's disconnect callback touches this field, setting it to null.
     */
    private CacheBinding cacheBinding;

    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Created on the main thread with the activity, so the runnables it posts, such as track-info
     * results, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private boolean blinkOn = false;
    /**
     * Each tick shows or hides the current-time view and flips blinkOn. Callers that stop the
     * timer set the view to VISIBLE themselves, so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (null != currentTimeView) {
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
     * statusText is recorded even when the view is missing, so the text survives into
     * onSaveInstanceState and is restored in onCreate.
     */
    private final void setTrackTitle(String status) {
        statusText = status;
        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(status);
        }
    }

    private final void setCurrentTimeText(String currentTime) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * With -1 the active colour comes from the toolbar theme's text colour, when that theme
     * attribute resolves; otherwise the given colour is used. The inactive colour is derived from
     * the active one and starts on the shuffle and repeat indicators until their update methods
     * recolour them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarCurrent = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarCurrent != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarCurrent));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarCurrent = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarCurrent != 0) {
            inactiveColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarCurrent),
                            activeColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (null != icon) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (null != icon) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (null != icon) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (null != icon) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != icon) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != icon) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (null != controlsLayout) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(color);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says it is
     * playing and the service is on this playlist; for example, playing another playlist still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingCurrentPlaylist());
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * valueOf either returns a constant or throws for an unknown stored name, so the fallback
     * chain below runs only when getSharedPreferences returns null. A missing preference reads as
     * OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            String modeName =
                    preferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    /**
     * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            String modeName =
                    preferences.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (mode);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, for refreshAdapter to scroll back to.
     * The playlist's player state and current track are stored alongside it.
     */
    private void saveListIndex() {
        if (null != layoutManager) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        if (null != playlist.playerState) {
                            editor.putString("playerState",
                                    playlist.playerState.name());
                        }
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the ringtone only when the first result is granted. An empty result array, as from an
     * interrupted request, does nothing. The pending request is cleared in every case, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Returns from the system write-settings screen. If the permission is now granted, the stored
     * request continues to the storage check; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MODIFY_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                        checkStoragePermissionThenSet(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The repeat items act only when a playlist exists; otherwise result stays false and the base
     * class also sees the item. The shuffle items never set result, so the base class always sees
     * them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
            {
                // The scroll position is saved first, so the rebuilt list returns to the same row.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.stop:
            {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                result = true;
                break;
            }
            case R.id.share:
            {
                // Prefers the service's now-playing text plus the uri of a remote current item.
                // Without a loaded track it falls back to the playlist's current item, and as a
                // last resort to the listening_to text with the app name.
                String text = "";
                if ((null != audioService) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((null != trackTitle) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((null != audioItem) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                    text = getTrackDescription(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
        }
        return ((result) || super.onOptionsItemSelected(item));
    }

    /**
     * The progress dialog's cancel stops the running lookup and removes the dialog. The info
     * dialog is inflated here and removed on OK or cancel, so each lookup gets a freshly created
     * dialog and view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Nothing is cleared when no task exists, for example while the
                        // IOException fallback is being posted.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                                // The next track's info gets a fresh dialog.
                                removeDialog(DIALOG_TRACK_INFO);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                                removeDialog(DIALOG_TRACK_INFO);
                            }
                        }).create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (null != trackInfoView)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != textView) {
                    if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll waits for a post because the restored offset only takes
                        // effect after the dialog has been laid out.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = gettingTrackItem;
            if (null != item) {
                // Live streams use MetadataFetchTask, unless their uri equals lastBadHtml, in
                // which case the dialog opens at once with empty stream info. Other tracks use
                // AssetInfoTask for assets and StreamMetadataTask otherwise.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackItem = item;
                        MetadataFetchTask.Listener callback = new Audio292450_StreamInfoListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    TrackInfoCallback infoCallback = new Audio292450_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = (null != playlist) ? playlist.folder : null;
                            // Asset uris are relative to the playlist folder; for example, folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            if ((null != folder) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (null != handler) {
                                handler.post(new Audio292450_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(infoCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed, with a toast, on a later
                // pass, not while it is being prepared.
                if (null != handler) {
                    handler.post(new Audio292450_TrackInfoErrorToast(this));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The scroll position is saved on every pause, before the activity may be stopped or
        // destroyed.
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist, the manager's last status decides the reload: EXPANDED
        // expands again, SAVED reloads a file at most one day old, and any other status does
        // nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio292450_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (null != shuffleMenu) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int resId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }
                MenuItem savedModeItem =
                        shuffleMenu.findItem(resId);
                if (null != savedModeItem) {
                    savedModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (null != repeatMenu) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int resId;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem savedModeItem =
                        repeatMenu.findItem(resId);
                if (null != savedModeItem) {
                    savedModeItem.setChecked(true);
                }
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != gettingTrackItem) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is left out, and onCreate restores 0.
        if (showingTrackInfo && (null != trackInfoView)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (null != view) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS, refreshProgressPending);
        outState.putBoolean(NEED_REFRESH, needRefreshAction);
        outState.putBoolean(EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reposts itself every second while the player is playing, so it ends on pause or stop, and
     * also when onStop clears the seek bar or no service is bound.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter
                                .format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, prev and next move only the local index and
                // leave the player alone.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (null != playlist) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                String name;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    name = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    name = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, name);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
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
                    default:
                        break;
                }
            }
        }
    }
}
