/*
 * Shows one audio playlist in a RecyclerView, with transport controls, a seek bar and a title
 * line, and drives playback through a bound AudioService while a bound AudioCacheService tracks
 * each track's download state. Playlists are loaded, expanded and saved by
 * Audio292486_PlaylistManager: the activity hands it a Playlist through its static
 * current-playlist slot, starts it with an intent, and takes the result from its broadcasts in
 * PlaylistManagerReceiver. onStart binds both services and registers every receiver, and onStop
 * undoes all of that, so service and broadcast state is only live between the two. CacheSyncTask
 * reconciles cache entries with files on disk and with the player's state off the UI thread, then
 * redraws the rows. Context menu actions set a track as ringtone, notification or alarm sound
 * after the write-settings and storage permission steps, share a track, or show a track info
 * dialog. The dialog is filled by background metadata tasks through the trackInfo fields.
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
 * Audio activity.
 */
public class Audio292486 extends AndromoActivity
                       implements View.OnClickListener,
                                  PlaylistAdapter.ItemClickListener,
                                  PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private static boolean firstLaunch = true;

    /**
     * Builds the analytics event key; "Audio" lowercased gives "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means not yet set; onCreate replaces it with AppInfo.getAppNameResId, and the share
     * fallback passes it to AppInfo.getAppName.
     */
    int themeColor = -1;

    /**
     * Maps a RingtoneManager type to its localized label for toasts. Any value other than
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws IllegalArgumentException; its callers
     * pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundType = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundType;
    }

    /**
     * Builds share text for a track. Without a title it uses the uri, or nothing, and ignores
     * artist, album and year. With a title it appends the non-empty parts in brackets, and the uri
     * for remote tracks. Example: title "Song", artist "A", no album, year "2001" gives "Song (A,
     * 2001)". The result always goes through the listening_to format, and a null track formats an
     * empty description.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            description = track.title;
            if (description == null || (description.length() == 0)) {
                description = "";
                if ((track.uri != null) && (track.uri.length() > 0)) {
                    description = track.uri;
                }
            } else {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Each separator is added only before a part that follows another, so no leading
                // or doubled comma appears; album alone with year gives "(Album, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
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
                }
                // The uri is appended only in the titled branch; an untitled track already shows
                // its uri as the description.
                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Holds the requested FULL_* action and track index across the write-settings and storage
     * permission dialogs; -1 in either means nothing is pending. Both are reset once a request
     * ends or is refused.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Takes a FULL_* group id (1 to 3), not a RingtoneManager type. The same value becomes the
     * storage permission request code, so onRequestPermissionsResult can switch on it. With the
     * permission already granted it maps the id to a RingtoneManager type and calls startSetSound
     * at once. Otherwise it shows a rationale dialog or asks directly, and the pending fields
     * carry the track index to the permission result.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface di1, int which) {
                            // showConfirmDialog passes this one listener for both buttons, so
                            // which tells OK from Cancel; only OK goes on to request the
                            // permission.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending FULL_* id, which
                                    // onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions(Audio292486.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }

                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No rationale is needed, so the system dialog is shown straight away; the pending
                // fields stay set until onRequestPermissionsResult reads and clears them.
                ActivityCompat.requestPermissions(this,
                                   new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                   ringtoneType);
            }
        } else {
            // Any id other than the three sound actions does nothing, but still clears the pending
            // request below.
            switch (ringtoneType) {
                case FULL_RINGTONE:
                    startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case FULL_NOTIFICATION_SOUND:
                    startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case FULL_ALARM_SOUND:
                    startSetSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks that external storage is mounted, that a playlist and a valid track exist, that the
     * track is not a live stream, and that a ringtone is only set on a device with telephony. Each
     * failed check shows its own long toast and stops. On success it hands the track, the playlist
     * folder and the type to SetRingtoneService. SetRingtoneReceiver is registered for that
     * service's result broadcasts.
     */
    private void startSetSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem track = null;
            if (playlist != null) {
                // An out-of-range index leaves track null, which reports the could-not-get-item
                // error below rather than throwing.
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    // A live stream has no finite file to copy, so it is refused with the sound
                    // type named in the message.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone needs telephony; notification and alarm sounds are
                        // still set on a device without it.
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        } else {
                            // The AudioItem travels as an intent extra, so it is written into the
                            // intent rather than shared with the service.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE",
                                            ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
           } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
           }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist shown in the list. It is replaced by PlaylistManagerReceiver, by onCreate for
     * fixed playlists, and by onServiceConnected when the service already holds an equal playlist,
     * so the activity and service can share one instance.
     */
    private Playlist playlist;
    private CacheBinding playlistLoadState;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * starts the spinner. Saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh menu item is kept; true for expandable playlists. Saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is built by expansion through the playlist manager. It decides the
     * refresh, save and restart paths.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be on screen; onPrepareDialog fills it only
     * then.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; parcelled under "GettingTrackInfo" so a recreated
     * activity still has it.
     */
    AudioItem pendingTrack;
    /**
     * When true, the first moment both a playlist and a service are available starts playback from
     * index 0; onCreate always sets it false.
     */
    private boolean playOnConnect;
    TrackInfoTask infoTask;
    /**
     * Uri for which no track info is refetched: isNewHtml compares against it. It is volatile, so
     * a write on any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Set from the binder in playerConnection and nulled in onDestroy; nearly every use checks it
     * for null first.
     */
    private AudioService audioService;
    /**
     * Set on cache connect; cleared on disconnect and in onStop after unbinding.
     */
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The running sync task, kept so a newer run or onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Guards bindService for the cache service so onStart binds only once per onStart/onStop
     * cycle.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, so onStart does not bind the player again while a
     * connection is still pending.
     */
    private boolean serviceStarting = false;
    /**
     * Read in onStart from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * The text last given to the title view; restored in onCreate and compared to the no_track
     * string when playback stops.
     */
    private String statusText;

    /**
     * Returns true when no TelephonyManager is available, so only a device that reports
     * PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install, so only API 23 and up ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
    }


    /**
     * Records the request, then explains why system settings access is needed. OK opens the system
     * write-settings screen for this app with request code 50. onActivityResult checks the
     * permission again and resumes setSoundWithPermission, which may still need the storage
     * permission. Cancel or dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(int resultId, int trackIndex) {
        pendingPermissionType = resultId;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface di1, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri must name this app's own package so the settings
                            // screen opens on its toggle.
                            intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                            // Request code 50 is the only one onActivityResult handles itself.
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }

            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Reconciles the cache service's entries with this playlist in the background. A finished
     * entry whose file is gone, or any finished entry while caching is off, is marked unfinished.
     * Queued entries start downloading when downloads are allowed. PLAYING or STREAMING marks on
     * tracks that are not now playing become STOPPED, and the playing track gets STREAMING,
     * PLAYING or PAUSED from the player. The Boolean result tells onPostExecute whether to redraw
     * the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground reads the activity's fields from
         * the worker thread.
         */
        Audio292486 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Both services are read once into locals, so the loop keeps one reference each even
            // if the activity fields are nulled by onStop meanwhile.
            final AudioCacheService cache = activity.cacheService;
            final AudioService audioService = activity.audioService;
            if ((activity.playlist != null) && (cache != null)) {
                boolean cacheAllowed = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    // Only when the service holds this same playlist can any row be the playing
                    // one.
                    boolean isPlayingThis = activity.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlayingThis) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, the empty item is used as the current
                        // one; currentTrack is then only read together with isPlayingThis, so no
                        // row counts as playing.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked for every item, so cancel(true) from
                    // startCacheSyncTask or onStop stops the loop between items.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = AudioItem.areSame(item, currentItem);
                            if (cache.contains(uri)) {
                                CacheItem ci = cache.getItem(uri);
                                if (ci.finished) {
                                    boolean fileExists = false;
                                    // With caching disabled fileExists stays false, so every
                                    // finished entry is marked unfinished even if its file is
                                    // still there.
                                    if (cacheAllowed &&
                                            (cache != null) &&
                                            (uri != null) && (uri.length() > 0)) {
                                        File f = new File(cache.getPath(uri));
                                        fileExists = f.exists();
                                    }
                                    if (!fileExists) {
                                        cache.setFinished(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = ci.state;
                                // A QUEUED entry is downloaded only when downloads are allowed and
                                // the item is downloadable and not a live stream; otherwise it
                                // stays queued.
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    // A stale playing mark is cleared when another playlist is
                                    // playing or this row is not the current track.
                                    if (!isPlayingThis || !currentTrack) {
                                        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs whether or not the uri had a cache entry. A stopped player
                            // changes nothing here, so the row keeps any STOPPED set above.
                            if (isPlayingThis && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file check applies, since no row can be playing.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.contains(uri)) {
                                CacheItem ci = cache.getItem(uri);
                                if (ci.finished) {
                                    boolean fileExists = false;
                                    if (cacheAllowed &&
                                            (cache != null) &&
                                            (uri != null) && (uri.length() > 0)) {
                                        File f = new File(cache.getPath(uri));
                                        fileExists = f.exists();
                                    }
                                    if (!fileExists) {
                                        cache.setFinished(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // The raw AsyncTask returns Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // Runs on the UI thread, so the adapter can be touched here.
            boolean changed = ((Boolean)arg).booleanValue();
            // A cancelled task skips the redraw; the task that replaced it does its own.
            if (!isCancelled() &&
                    changed &&
                    (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static slot before starting the SAVE action,
     * so the service finds it there. The manager answers with PLAYLIST_SAVED, which the receiver
     * takes no action on.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.action.SAVE",
            null, this, Audio292486_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
            "Audio292486_playlist.json");
        Audio292486_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age limit in milliseconds. It
     * replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver fall
     * back to expandPlaylist.
     */
    private void refreshPlaylist(long maxAgeInMilliSecs) {
        Intent intent = new Intent(
            "com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.action.LOAD",
            null, this, Audio292486_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
            "Audio292486_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeInMilliSecs);
        startService(intent);
    }

    /**
     * Builds an empty playlist frame with its asset path, the stored shuffle and repeat modes and
     * this class name. The frame is parked in the manager's static slot, and the manager is
     * started with the resource arrays for files, titles, descriptions and types.
     * SAVE_AFTER_EXPANDING makes the manager write the result to the playlist file itself. The
     * refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio292486_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292486/playlist_775021_703316_292486";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // Must be set before startService, since the manager reads the frame from this slot while
        // handling EXPAND.
        Audio292486_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio292486_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio292486_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio292486_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio292486_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
            "Audio292486_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and later only swaps in the current playlist. It
     * scrolls to the row saved by savePlaybackPosition and, if playOnConnect is set and the
     * service is bound, starts from track 0. That happens only when the player is stopped or
     * paused on another playlist, and the flag is cleared after the check. Nothing at all happens
     * before onCreate has set recyclerView.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio292486);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter pa = (PlaylistAdapter)adapter;
                if (pa != null) {
                    pa.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own preference file, separate from the shared file
            // that holds the shuffle and repeat modes.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playOnConnect && (playlist != null) && (audioService != null)) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // Playback is not interrupted when the service is already playing, or is paused on
                // this same playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
                playOnConnect = false;
            }
            // The new playlist's rows get their cache states
            startCacheSyncTask();
        }
    }

    /**
     * Runs the CacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startCacheSyncTask() {
        // Both the playlist and the cache service are needed; whichever arrives last triggers the
        // sync again.
        if ((playlist == null) || (cacheService == null)) {
            return;
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // Set before execute, as doInBackground reads it on the worker thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Status-bar color from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;
    /**
     * Control tint, replaced in applyThemeColors; dimColor tints the shuffle and repeat indicators
     * when their mode is off.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;

    /**
     * A highlight of -1 means "derive it": the text color of the toolbar theme is used, if that
     * attribute resolves. dimColor starts equal to the highlight and is softened via
     * getInactiveColor only when the toolbar theme resolves. The play, pause, prev and next
     * buttons and both time labels get the highlight, and the two indicators get the dim color.
     * updateShuffleIcon and updateRepeatIcon later recolor the indicators by mode.
     */
    private void applyThemeColors(int highlight) {
        if (highlight == -1) {
            int tc = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tc != 0) {
                Context themeTextColor = ThemeUtils.getThemedContext(this, tc);
                highlightColor = ThemeUtils.getTextColor(themeTextColor);
            }
        } else {
            highlightColor = highlight;
        }
        dimColor = highlightColor;
        int tc = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tc != 0) {
            Context themeTextColor = ThemeUtils.getThemedContext(this, tc);
            dimColor = ThemeUtils.getInactiveColor(themeTextColor, highlightColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(highlightColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(highlightColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(highlightColor);
        }
    }

    /**
     * Records the text in statusText, which is saved across recreation, and looks the view up only
     * when the cached reference is null.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Without a menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also drops a remembered request, so a menu created later shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Applies the mode to the service and the local playlist, repaints the indicator and stores
     * the mode name under REPEAT_MODE, where loadRepeatMode reads it. commit writes synchronously,
     * so an immediate loadRepeatMode sees the new value. An empty or null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences =
                getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity",
                                     MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Looks the seek bar up again each call, since onStop drops the reference. The bar is enabled
     * only while the service holds this playlist. With a track, max is the duration and progress
     * the position, and -1 for either shows "0:00". While playing, progressUpdater is posted to
     * tick each second. Otherwise the bar is disabled and left as is.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after playTrackAt and onStop, so the title is refreshed
                    // from the service just then.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar,
                                        int progress, boolean fromUser) {
                            // fromUser keeps the programmatic setProgress calls from
                            // progressUpdater and the position broadcasts from seeking; the time
                            // label follows the drag even when another playlist is playing.
                            if (fromUser && (audioService != null)) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );
                // Reads isPlaying again, since the listener setup above changes no state.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Marks the index as current, then looks the item up through the adapter; a missing item or
     * unbound service does nothing further. The service gets this playlist and a play intent with
     * TRACK_INDEX. titleView is dropped so the next updateSeekBar takes the new title from the
     * service. If the player is not bound yet, it binds and onServiceConnected updates the
     * controls; otherwise the seek bar is updated now.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is assumed set, so this must only run after onCreate.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = ((PlaylistAdapter)adapter).getItem(trackIndex);
        }
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True only when the service's playlist is the same as ours by isSameAs, not merely when it is
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * SHUFFLE keeps the current drawable and highlights it; SEQUENTIAL and any other value reset
     * the drawable and dim it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(dimColor,
                                        PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    icon.setColorFilter(highlightColor,
                                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(dimColor,
                                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon dimmed, ONE_TRACK the repeat-one icon
     * highlighted, and ALL_TRACKS the plain icon highlighted.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    icon.setColorFilter(color);
                    icon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                }break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from the shared preference file, defaulting to SEQUENTIAL, so a saved
     * "SHUFFLE" yields SHUFFLE. valueOf throws IllegalArgumentException for a stored name that is
     * not a ShuffleMode constant. The fallbacks to the playlist, then the service, then SEQUENTIAL
     * apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences =
                getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity",
                                     MODE_PRIVATE);
        if (preferences != null) {
            String mode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as loadShuffleMode, with REPEAT_MODE and a default of OFF; the result decides
     * the next mode in the repeat button's cycle.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences =
                getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity",
                                     MODE_PRIVATE);
        if (preferences != null) {
            String mode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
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

    /**
     * The local playlist is reshuffled on every switch to SHUFFLE. The service's copy gets the
     * mode, but it is shuffled separately only when hasSameOrder reports it differs from the
     * local list, or when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        // p can be the very object held in playlist, because onServiceConnected and syncPlaylist
        // share one instance; that object has then already been shuffled above.
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.hasSameOrder(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences =
                getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity",
                                     MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under the key loadShuffleMode reads, so the shuffle button and menu agree
                // after this call.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace the shown text instead of queueing
     * one toast each.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Refreshes the seek bar and time label from the service and reposts itself after 1000 ms
     * while the service is playing. The chain stops on the first tick after playback stops, or
     * when the seek bar reference is gone. A position of -1 is passed to the bar as is and
     * labelled "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Keeps the service's playlist in step with a newly loaded playlist.
     */
    private static void syncPlaylist(Audio292486 activity, Playlist newPlaylist) {
        // If the service already holds a playlist that no longer matches the activity's old one,
        // it proceeds only when that playlist is the same as the new one. Otherwise it returns and
        // the service keeps its own list. The service's current index carries over when it still
        // points at the service's current item. Otherwise the item is searched in the new list by
        // identity, then by uri. Example: the service index is 2 but its current item Y is
        // elsewhere, indexOf(Y) gives -1 and indexOfUri gives 4, so the new current index is 4.
        if ((activity.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(activity.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            activity.audioService.getCurrentItem())) {
                        AudioItem current = activity.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new playlist's own
                    // current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reflects whether playback is running
                // or paused.
                newPlaylist.playerState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Negative positions, such as the -1 a RecyclerView gives for a row no longer bound, are
     * ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * menuInfo carries the track index. Each entry uses a FULL_* constant as group id and the
     * track index as item id, and onContextItemSelected decodes them. An index outside the
     * playlist adds nothing. The ringtone entry also needs telephony, matching the check in
     * startSetSound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int menuInfo) {
        int trackIndex = menuInfo;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(FULL_TRACK_INFO, trackIndex, 0,
                             R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (allowRingtone && hasTelephony()) {
                    menu.add(FULL_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (allowNotification) {
                    menu.add(FULL_NOTIFICATION_SOUND, trackIndex, 0,
                             R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarm) {
                    menu.add(FULL_ALARM_SOUND, trackIndex, 0,
                             R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(FULL_SHARE_TRACK, trackIndex, 0,
                             R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Context menu group ids. FULL_RINGTONE to FULL_ALARM_SOUND also serve as pending permission
     * types and as storage permission request codes. onContextItemSelected also handles groups 11
     * to 19 for play, caching and transport actions.
     */
    private static final int FULL_RINGTONE = 1;
    private static final int FULL_NOTIFICATION_SOUND = 2;
    private static final int FULL_ALARM_SOUND = 3;
    private static final int FULL_SHARE_TRACK = 4;
    private static final int FULL_TRACK_INFO = 6;
    private static final int QUICK_PLAY = 11;
    private static final int QUICK_START_CACHING = 12;
    private static final int QUICK_STOP_CACHING = 13;
    private static final int PLAY_TRACK = 14;
    private static final int RESUME_TRACK = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int SEEK_TO_START = 18;
    private static final int DELETE_CACHED_FILE = 19;

    /**
     * Each flag gates both the context menu entry and the handling in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * true keeps the share item always on the toolbar; false removes it in onCreateOptionsMenu.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the blinking time label; the blinker flips it on each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the UI thread, so the runnables posted to it run there too.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick shows or hides the current-time label and flips blinkOn; nothing changes before
     * the label has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            @Override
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
        }
    );

    /**
     * On connect it takes the AudioService from the binder, marks it bound and updates the seek
     * bar, and stops blinking if the player is paused. A service with no or an empty playlist
     * receives ours. One holding the same playlist is adopted instead, so the activity, adapter
     * and service share that one object. playOnConnect then starts from track 0, and both
     * indicators are repainted from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if ((p == null) ||
                        (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(p)) {
                    // From here on, shuffle and repeat changes made to playlist also change the
                    // service's copy, since both name one object.
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter pa = (PlaylistAdapter)adapter;
                        pa.setPlaylist(p);
                    }

                }
                if (playOnConnect) {
                    playTrackAt(0);
                    playOnConnect = false;
                }
            }
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName className) {
            // Android calls this only when the service connection is lost unexpectedly, not on
            // unbind; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * On connect it asks the cache service to load its state file and then syncs the rows; setting
     * cacheService first lets startCacheSyncTask pass its null check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            cacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;
            // The file name ties this activity's cache state to its own file.
            cacheService.queueLoad("Audio292486_cache.dat");
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName className) {
            cacheService = null;
            // A cache disconnect also drops playlistLoadState. cacheService is null until the next
            // connect.
            playlistLoadState = null;
        }
    };

    @Override
    protected boolean isDetailActivity() {
        // Marks this as a list screen rather than a detail screen for the base activity.
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292486_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent classes come from a resource array; isParentReachable decides whether
        // one can be reached.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The same listener handles both buttons, so it must switch on which. Back or a tap outside
     * goes to cancelListener instead, and every caller clears the pending request there.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener yesClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesClickListener)
            .setNegativeButton(android.R.string.cancel, yesClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only request code 50, the write-settings screen, is handled. The permission is read again
     * from the system rather than from resultCode. Granted with a full pending request, it resumes
     * setSoundWithPermission, which may still ask for storage access. Refused, it clears the
     * request. Every result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play gives the service this playlist and starts it at the playlist's current index, or 0
     * without a playlist; pause and stop only send their actions. Prev and next go to the service
     * when it plays this playlist, and otherwise move the local current index and redraw. Shuffle
     * flips between SEQUENTIAL and SHUFFLE from the stored mode. Repeat cycles OFF to ONE_TRACK to
     * ALL_TRACKS and back to OFF, each step with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without this playlist in the player, the buttons only move the highlighted row,
                // and playback is untouched.
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track index; -1 goes straight to
     * super. Sound actions first need write-settings access, then storage access in
     * setSoundWithPermission. Share sends plain text with ACTION_SEND. Track info parks the track
     * and opens the progress dialog, whose onPrepareDialog starts the lookup. Cache actions call
     * the cache service when bound and otherwise start it with an intent. Pause, stop and
     * seek-to-start act only when the row is the player's current track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int action = item.getGroupId();
        int trackIndex = item.getItemId();
        boolean rv;
        if (trackIndex != -1) {
            switch (action) {
                case FULL_RINGTONE:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(FULL_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(FULL_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case FULL_NOTIFICATION_SOUND:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(FULL_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(FULL_NOTIFICATION_SOUND,
                                                           trackIndex);
                        }
                    }
                    break;
                case FULL_ALARM_SOUND:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(FULL_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(FULL_ALARM_SOUND,
                                                           trackIndex);
                        }
                    }
                    break;
                case FULL_SHARE_TRACK:
                    if (allowShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                String s = describeTrack(track);
                                // describeTrack always formats through listening_to; the app-name
                                // text is used only if that result comes out empty.
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case FULL_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            boolean stream = track.type.isLiveStream();
                            pendingTrack = track;
                            // onPrepareDialog for this id reads pendingTrack and starts the
                            // metadata task.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case QUICK_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            // Live streams and non-downloadable items have no file to fetch, so
                            // quick play does nothing for them.
                            if (track.isDownloadable() &&
                                    !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true);
                                } else {
                                    // Unbound, the same request goes as an intent; AUTOPLAY true
                                    // asks for playback after the download.
                                    Intent intent = new Intent(
                                                       "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(),
                                                       AudioCacheService.class);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case QUICK_START_CACHING:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (track.isDownloadable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                                       "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                                       null, getApplicationContext(),
                                                       AudioCacheService.class);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case QUICK_STOP_CACHING:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case PLAY_TRACK:
                    playTrackAt(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case RESUME_TRACK:
                    playTrackAt(trackIndex);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_TRACK:
                    if ((audioService != null) && (playlist != null)) {
                        // Acts only if the service holds this playlist and the row is its current
                        // index; a pause on any other row is ignored.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                        }
                    }
                    break;
                case STOP_TRACK:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                        }
                    }
                    break;
                case SEEK_TO_START:
                    // For the playing track, both the player and the cached progress go back to 0.
                    // For any other track only the cached progress resets, which needs the cache
                    // service; the rows are redrawn only if something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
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
                    break;
                // Bound, the file is deleted directly; unbound, a DELETE intent starts the cache
                // service to do it.
                case DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the base class result at once, skipping rv.
                    return super.onContextItemSelected(item);
            }
            rv = true;
        } else {
            rv = super.onContextItemSelected(item);
        }
        return rv;
    }

    /**
     * Ids for the legacy managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * DIALOG_TRACK_INFO inflates the info layout, keeps it in trackInfoView for onPrepareDialog
     * and onSaveInstanceState, and builds the dialog around it. DIALOG_GETTING_TRACK_INFO is an
     * indeterminate progress dialog whose cancel stops the running lookup. Other ids go to the
     * base class. The default label comes first, but Java matches it only when no case does.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface di, int which) {
                               showingTrackInfo = false;
                               // The next track's info gets a fresh dialog.
                               removeDialog(DIALOG_TRACK_INFO);
                           }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface di) {
                               showingTrackInfo = false;
                               // Back or outside tap ends the dialog the same way as OK, so the
                               // next request builds it fresh.
                               removeDialog(DIALOG_TRACK_INFO);
                           }
                        }
                    )
                    .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // With no task running, cancelling only closes the dialog; the dialog
                            // is not removed and the pending track stays set.
                            if (infoTask != null) {
                                infoTask.cancel(true); // stop the task
                                infoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                break;
            }
        }
        return dialog;
    }

    /**
     * Root of the info dialog layout, replaced each time the dialog is created.
     */
    private View trackInfoView;

    /**
     * Android calls this on every showDialog, before the dialog appears. For DIALOG_TRACK_INFO it
     * copies the trackInfo fields into the views. Artist, album, year, stream info and description
     * each show with heading and divider only when non-empty, and are GONE otherwise. For
     * DIALOG_GETTING_TRACK_INFO it starts the lookup for pendingTrack: live streams through
     * MetadataFetchTask, asset tracks through AssetInfoTask, and other tracks through
     * StreamMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // Null and empty titles both show the no-title string, so the title row is
                    // never blank.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; before
                            // that the content has no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the network lookup and shows the info with
                    // StreamInfo.empty(), which fillTrackInfo treats as no stream data.
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;
                        TrackInfoResultListener listener = new TrackInfoResultListener(this, track);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, StreamInfo.empty());
                    }
                } else {
                    pendingTrack = track;
                    TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, track);
                    boolean asset = track.isAsset();
                    if (asset) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String path = track.uri;
                            String folderPath = (playlist != null) ? playlist.folder : null;
                            // Asset tracks live under the playlist folder: folder "sounds" and uri
                            // "a.mp3" give "sounds/a.mp3", and an empty or null folder uses the
                            // uri alone.
                            if ((folderPath != null) && !("".equals(folderPath))) {
                                path = folderPath + "/" + path;
                            }
                            // openFd throws an IOException for a missing asset and for one stored
                            // compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException x) {
                            x.printStackTrace();
                            // On failure the task state is cleared and the info is shown from the
                            // item alone, posted so it runs after this dialog callback returns.
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(
                                    new ShowTrackInfoFromItemTask(this, track)
                                );
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // With no pending track, for example after the state was lost, an error is
                    // posted instead of a lookup.
                    handler.post(new ShowTrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * False for a null uri or the uri stored in lastBadHtml, so only those skip a fresh stream
     * lookup.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && !(uri.equals(lastBadHtml));
    }

    /**
     * Ends the track info lookup: the task is done. (The track info helpers call it as the
     * progress dialog goes.)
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
     * Clears the task state at once and posts the UI work to the handler, so it may be called from
     * a background task. The posted step removes the progress dialog and fills the fields. It then
     * resets the scroll, sets showingTrackInfo before showDialog so onPrepareDialog fills the
     * views, and opens the info dialog.
     */
    void showTrackInfo(AudioItem track, StreamInfo info) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            final AudioItem finalTrack = track;
            final StreamInfo finalInfo = info;
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        fillTrackInfo(Audio292486.this, finalTrack,
                                          finalInfo);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewHtml(finalTrack.uri);
                    }
                }
            );
        }
    }

    /**
     * Values shown by the info dialog; each is saved in onSaveInstanceState and restored in
     * onCreate, so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Example: a track titled "Radio" whose stream reports song "Tune" gets the title "Radio", two
     * line separators, then "Tune"; an empty song title keeps "Radio" alone. Null or empty info
     * leaves the stream block empty, which onPrepareDialog then hides. Artist, album and year are
     * cleared in every case, and the description always comes from the item.
     */
    private static void fillTrackInfo(Audio292486 activity, AudioItem track,
                                          StreamInfo trackInfo) {
        // StreamInfo.empty() is compared by identity. For stream info the title becomes the track
        // title, a blank line, then the stream name, and the stream block has five lines: status,
        // current and unique listeners, peak, maximum, and bitrate.
        if ((trackInfo != null) && (trackInfo != StreamInfo.empty())) {
            String separator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                activity.trackInfoTitle = track.title + separator + separator +
                    trackInfo.getSongTitle();
            } else {
                activity.trackInfoTitle = track.title;
            }
            // Any non-zero online value counts as online.
            String statusText = (trackInfo.online != 0)
                ? activity.getString(R.string.metadata_status_online)
                : activity.getString(R.string.metadata_status_offline);
            String currentListenersText = activity.getString(R.string.metadata_current_listeners,
                trackInfo.currentListeners, trackInfo.uniqueListeners);
            String peakListenersText = activity.getString(R.string.metadata_peak_listeners,
                trackInfo.peakListeners);
            String maxListenersText = activity.getString(R.string.metadata_max_listeners,
                trackInfo.maxListeners);
            String bitrateText = activity.getString(R.string.metadata_bitrate, trackInfo.bitrate);
            activity.trackInfoShoutcast =
                statusText + separator +
                currentListenersText + separator +
                peakListenersText + separator +
                maxListenersText + separator +
                bitrateText;
        } else {
            activity.trackInfoTitle = track.title;
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = track.description;
    }

    /**
     * The share item is forced onto the toolbar with its icon, or removed when showShareAction is
     * off. The refresh item is kept only when needRefreshAction is set, and a spinner requested
     * before the menu existed is started now. Without a refresh action refreshMenuItem is nulled,
     * so later spinner calls only set the remember flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The info task is cancelled and references dropped; services and receivers were already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Refresh saves the list position, then starts a new expansion. Each repeat item needs a
     * playlist, or it falls through to super. Share prefers the service's now-playing text unless
     * it equals the no_track string, adding the uri of a remote track. Without a service track it
     * describes the playlist's current item, and with nothing at all it names the app. The shuffle
     * items leave handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String s = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    s = describeTrack(playlist.getCurrentItem());
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to,
                        AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // A handled item still counts as handled whatever super would return; an unhandled one
        // gets the base class result.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the radio
     * groups show the current state each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the FULL_* id given to requestPermissions. A grant calls startSetSound
     * with the pending track index, and a denial or empty result does nothing. The pending request
     * is cleared in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case FULL_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case FULL_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case FULL_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's
     * playlist with the stored modes, sync it into the service, redraw the list and repaint the
     * indicators. LOADED also saves the list and updates the seek bar and blink state. NOT_LOADED
     * falls back to expanding. EXPANDED and an ERROR with ERROR_EXPANDING status hide the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Computed before playlist is replaced, since it asks whether the service held the
                // old list or none: a null service gives false, a service with no playlist gives
                // true.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio292486_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes override whatever modes the loaded file carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio292486.this, playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded list is written back at once, with its stored modes applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio292486_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same steps as for a loaded playlist, minus the save, as the manager saves
                    // itself after expanding.
                    syncPlaylist(Audio292486.this, playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra(
                    "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException if STATUS is not a PlaylistStatus
                    // name; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any status change, download or delete redraws every row, since the broadcast is not used to
     * find the row.
     */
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
     * Matches the set-ringtone service's success and error broadcasts; neither branch changes the
     * screen.
     */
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
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates
     * title, buttons, seek bar and blinking per state, then redraws the rows and resyncs the cache
     * states. POSITION_CHANGED moves the bar and label. NOW_PLAYING_TEXT_CHANGED sets the title,
     * with no_track for empty text. ERROR puts the message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                    String state =
                        intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold an exact PlaybackState name; a missing or unknown
                    // value is ignored.
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    }
                    catch (RuntimeException e) {
                        return;
                    }
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing counts as playing for the buttons, so pause shows while
                            // the stream buffers.
                            updatePlayPauseVisibility(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseVisibility(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Blanks the title after a stop unless it already reads no_track.
                            if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        default:
                            break;
                    }
                    // recyclerView is assumed set by onCreate here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state
                    startCacheSyncTask();
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when missing, which resets the bar to its
                    // start.
                    if (seekBar != null) {
                        int position =
                            intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra(
                        "com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            // While the player is stopped, a new non-empty text blanks the title
                            // unless the title currently reads no_track.
                            boolean setEmptyTitle = audioService.getState() == AudioService.PlaybackState.Stopped;
                            if (setEmptyTitle) {
                                if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
                                    title = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                        "com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing this playlist, so a
     * playing list elsewhere still shows play here.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * The view is found lazily and kept; onStop does not clear it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Inflates the control bar into its stub, wires the buttons to onClick and sets up the list.
     * Saved dialog, title and refresh state is restored next. If the manager is idle, an
     * expandable playlist is loaded through it and a fixed one is built from the resource arrays
     * and shown at once. If it is busy, its result arrives by broadcast after onStart registers
     * the receiver, and the spinner shows for an expansion. Finally it routes volume keys to
     * music, loads the ad and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio292486_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout file, and onToolbarSwatchReady
            // finds it as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; recyclerView is used without a null check here
        // and later.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is read as written in onSaveInstanceState, so the two must change together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable(
                "GettingTrackInfo");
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
            startProgressWhenActionReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        playOnConnect = false;
        if (!Audio292486_PlaylistManager.isLoadingOrExpanding(this)) {
            int trackTypesResId = R.array.Audio292486_track_types;
            int trackFilesResId = R.array.Audio292486_track_files;
            playlistExpandable = Playlist.isExpandable(this,
                trackTypesResId, trackFilesResId);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Age 0 forces a reload when track info is open or pending; otherwise saved data
                // up to 86400000 ms, that is 24 hours, is accepted.
                long maxAgeInMilliSecs = (showingTrackInfo || (pendingTrack != null)) ? 0L : 86400000L;
                refreshPlaylist(maxAgeInMilliSecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292486/playlist_775021_703316_292486";
                expander = expander.withResources(this,
                        R.array.Audio292486_track_files,
                        R.array.Audio292486_track_titles,
                        R.array.Audio292486_track_descriptions,
                        R.array.Audio292486_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio292486_track_types,
                        R.array.Audio292486_track_files);
                // Only on a fresh start; after recreation the saved flags are kept.
                needRefreshAction = playlistExpandable;
            }
            if (Audio292486_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Stores the first fully visible row, or 0 when none is, along with the player state name and
     * current index, in this activity's preference file. refreshTrackList scrolls back to
     * listIndex.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * For an expandable playlist the manager's last status decides: EXPANDED expands again, SAVED
     * reloads with the 24-hour limit, and any other status does nothing. The receivers are
     * registered again in onStart, which follows.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio292486_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeInMilliSecs = 86400000L;
                refreshPlaylist(maxAgeInMilliSecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
     * Writes the keys onCreate reads back. The dialog's scroll offset is read live from its scroll
     * view, and only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent and BIND_AUTO_CREATE. Binding alone does not deliver
     * onStartCommand, which playTrackAt triggers with startService. The null checks on the
     * receivers keep a second onStart from registering twice. Everything registered here is
     * released in onStop, so broadcasts sent while stopped are missed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceStarting stays true until onStop, blocking a second bind while the first is
        // pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent(
                    "com.jalrizo.bngjtdgjjdnme.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292486.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Bind the cache service, which keeps each track's cache state
        if (!cacheBound) {
            // Set before binding, as for the player; onStop clears it after unbinding.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache sync, unbinds both services and unregisters all four receivers. The cached seek
     * bar and title views are dropped so the next use looks them up again, and the refresh spinner
     * is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio292486_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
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
        // Unregister the cache receiver and unbind the cache service
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Nulled here as well, since onServiceDisconnected does not run on a normal unbind.
            cacheService = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A statusBar of -1 leaves the control bar background alone; the highlight is passed on, where
     * -1 means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBar, int highlight) {
        if (statusBar != -1) {
            toolbarColor = statusBar;
            LinearLayout buttons = (LinearLayout)findViewById(R.id.music_controls);
            if (buttons != null) {
                buttons.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(highlight);
    }

    @Override
    protected void setContentView() {
        // The layout must hold the recycler, the control bar stub and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

/**
 * Callback given to AssetInfoTask and StreamMetadataTask for non-stream tracks: it closes the
 * progress dialog, clears the running task, fills the dialog fields from the item and the loaded
 * metadata, and shows the info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio292486 owner;
	/**
	 * The track the lookup was started for; its title and description are used whatever metadata
	 * arrives.
	 */
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Audio292486 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The fields are filled before showDialog(DIALOG_TRACK_INFO), so the dialog opens with
		// current values.
		owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// With a null trackInfo, artist, album and year are empty. Title and description always come
		// from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The new info opens at the top rather than at the offset from a previous track.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(DIALOG_TRACK_INFO);
	}
}
}
