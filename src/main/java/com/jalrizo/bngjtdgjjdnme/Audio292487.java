/*
 * Runs a playlist screen: a RecyclerView of tracks with player controls above it, backed by a
 * bound AudioService that plays and a bound AudioCacheService that downloads and tracks per-track
 * cache state. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by the Audio292487_PlaylistManager service, which answers through broadcasts
 * that PlaylistManagerReceiver turns into a new adapter playlist. onStart binds both services and
 * registers four receivers, and onStop undoes each step, so every field guarded by a flag or a
 * null check follows that pairing. Button taps, menu choices and row context actions become
 * intents to the services. Track info goes through a progress dialog whose preparation starts a
 * background lookup that ends in showTrackInfo.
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
 * An activity that plays the tracks of a playlist.
 */
public class Audio292487 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Passed as the FILENAME extra in the load, save and expand intents, so all three manager
     * actions work on the same saved playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio292487_playlist.json";

    /**
     * Handed to cacheService.queueLoad as soon as the cache service connects, before the first
     * cache reconciliation runs.
     */
    private static final String CACHE_FILENAME = "Audio292487_cache.dat";

    /**
     * Returned as the analytics activity type and also lower-cased with an "_event" suffix by
     * getAnalyticsEventName, which gives "audio_event".
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    /**
     * Named preferences file shared by getShuffleMode, getRepeatMode, setShuffleMode and
     * setRepeatMode, so the chosen modes outlive the activity; scroll position goes to
     * getPreferences instead, a different file.
     */
    private static final String PREFS_FILE_NAME = "com.jalrizo.bngjtdgjjdnme.AudioActivity";

    /**
     * Holds ShuffleMode.name(); getShuffleMode reads it back through valueOf, so renaming an enum
     * constant makes a previously stored value throw IllegalArgumentException.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Holds RepeatMode.name() and is read back with valueOf, with the same enum-renaming rule as
     * the shuffle key.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Written by savePlaylistState with the name of the playlist's playerState when that state is
     * not null.
     */
    private static final String PLAYLIST_STATE = "playerState";

    /**
     * Written by savePlaylistState with the playlist's current index, which is -1 when the
     * playlist has no current track.
     */
    private static final String PLAYLIST_POSITION = "currentTrack";

    /**
     * Managed-dialog ID; onCreateDialog builds the info dialog once and onPrepareDialog refills it
     * on every showDialog call.
     */
    private static final int ACTIVITY_DIALOG_TRACK_INFO = 2;

    /**
     * Managed-dialog ID for the spinner; preparing this dialog is what starts the background track
     * info lookup.
     */
    private static final int ACTIVITY_DIALOG_PROGRESS = 3;

    /**
     * These three values do double duty: they are stored in pendingRequestType and also used as
     * the permission request code, so onRequestPermissionsResult can map the code straight back to
     * a ringtone type.
     */
    private static final int SET_AUDIO_PERMISSION_REQUEST_AS_RINGTONE = 1;

    private static final int SET_AUDIO_PERMISSION_REQUEST_AS_NOTIFICATION = 2;

    private static final int SET_AUDIO_PERMISSION_REQUEST_AS_ALARM = 3;

    /**
     * Context menu group IDs choose the action in onContextItemSelected, while the menu item ID
     * carries the row position, so one menu item encodes both what to do and which track.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;

    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;

    private static final int CONTEXT_MENU_GROUP_ALARM = 3;

    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * The cache-related group IDs from here on are dispatched in onContextItemSelected with the
     * same position-as-item-ID rule as the groups above.
     */
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_IF_REQUESTED = 11;

    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_IF_NOT_DOWNLOADING = 12;

    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_MENU_GROUP_PLAY_IF_CACHED = 14;

    private static final int CONTEXT_MENU_GROUP_STREAM_IF_CACHED = 15;

    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;

    private static final int CONTEXT_MENU_GROUP_STOP = 17;

    private static final int CONTEXT_MENU_GROUP_CACHE_RESET_PROGRESS = 18;

    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE_FILE = 19;

    private static boolean firstLaunch = true;

    /**
     * Playlist-related
     */
    private boolean pendingPlaylistRefresh;

    // The currently-loaded playlist.
    private Playlist playlist;

    /**
     * Joined with PLAYLIST_HASH by a slash to form the expander path, both in onCreate and in
     * expandPlaylist, so both builds point at the same playlist path.
     */
    private static final String PLAYLIST_FOLDER = "Audio292487";

    /**
     * Second half of the expander path; for example the joined value is
     * "Audio292487/playlist_775021_703316_292487".
     */
    private static final String PLAYLIST_HASH = "playlist_775021_703316_292487";

    /**
     * Assigned in onCreate and dereferenced without a null check in several handlers, so those
     * handlers rely on onCreate having found R.id.recycler.
     */
    protected RecyclerView recyclerView;

    /**
     * Used both to restore the scroll position in updateRecyclerView and to read the first fully
     * visible row in savePlaylistState.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Bundle key for playlistExpandable, so a recreated activity keeps the flag without asking
     * Playlist.isExpandable again.
     */
    private static final String STATE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * True when Playlist.isExpandable reports that the track resources can be expanded; it decides
     * between loading a saved playlist and building one in place, and it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Key in the activity's own preferences for the index of the first fully visible row; written
     * on pause and before a refresh, read when the adapter is bound.
     */
    protected static final String PLAYLIST_SCROLL_POSITION = "listIndex";

    /**
     * Set when the framework asks for a retained non-configuration instance and cleared in
     * onPause, so it is true between a configuration-change retain and the next pause.
     */
    private boolean retainingInstance;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheObserver;

    /**
     * Music player controls
     */
    private ImageButton playButton;

    /**
     * Shares its place with the play button: updatePlayPauseButtons makes exactly one of the two
     * visible, so both references are looked up lazily if onCreate did not find them.
     */
    private ImageButton pauseButton;

    /**
     * Looked up again in updateSeekBar and nulled in onStop, so a started activity works on the
     * view found after the latest start.
     */
    private SeekBar seekBar;

    /**
     * Cached title view; onStop and playTrackAt null it, and updateSeekBar treats null as the cue
     * to pull the now-playing text from the service again.
     */
    private TextView titleView;

    /**
     * Looked up lazily in setCurrentTimeText and toggled between visible and invisible by the
     * blink timer while playback is paused.
     */
    private TextView currentTimeView;

    /**
     * Looked up lazily in setTotalTimeText, which shows the track duration or "0:00" when it is
     * unknown.
     */
    private TextView totalTimeView;

    /**
     * Set from a toolbar swatch color when one arrives, and used as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Bundle key under which statusText survives recreation.
     */
    private static final String STATE_KEY_STATUS_TEXT = "StatusText";

    /**
     * Last text passed to setTitleText, stored even when the title view cannot be found; it is
     * restored on recreation and compared against the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Track info support
     */
    private static final String STATE_KEY_LAST_STATUS_HTML = "LastBad7Html";

    /**
     * Bundle key for the parcelled pendingTrackInfoItem; it is written only when a lookup is
     * pending, so reading it back gives null otherwise.
     */
    private static final String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Bundle key for showingTrackInfo, which onCreate uses to decide whether a saved playlist may
     * be reused without an age limit.
     */
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * The keys from here to the description key save the text of each info dialog section, so the
     * dialog can be rebuilt with the same content after recreation.
     */
    private static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Bundle key for the vertical scroll of the info dialog's scroll view; it is written only when
     * that view exists while the dialog is showing.
     */
    private static final String STATE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key for progressPending, so a refresh spinner asked for before the menu existed still
     * appears after recreation.
     */
    private static final String STATE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    /**
     * Bundle key for needRefreshAction, which decides whether onCreateOptionsMenu keeps the
     * refresh item.
     */
    private static final String STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Applied through a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 so new
     * info starts at the top.
     */
    int trackInfoScrollY;

    /**
     * These section strings are filled by showTrackInfo, saved and restored with the instance
     * state, and each one that is null or empty has its heading, divider and text hidden by
     * onPrepareDialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * True from the moment showTrackInfo shows the info dialog until its OK button or a cancel
     * clears it.
     */
    boolean showingTrackInfo;

    /**
     * The track whose info is asked for; it must be set before
     * showDialog(ACTIVITY_DIALOG_PROGRESS), because preparing that dialog reads it to choose and
     * start a lookup.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running lookup task; onDestroy and the progress dialog's cancel listener cancel it, and
     * showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared with a live stream's URI by isNewStatusHtml to decide whether its metadata is
     * fetched again; volatile so that a write on any thread is seen by the next read.
     */
    volatile String lastStatusHtml;

    /**
     * Builds share text of the form title (artist, year, album) plus the URI for remote items,
     * wrapped in the listening_to string. For example title "Song", artist "A", no year and album
     * "B" gives "Song (A, B)"; with no title the URI is used alone.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Starts empty so the URI branch has a value even when the condition stops before
        // assigning it.
        String uri = "";

        String title = "";

        // The title is assigned inside the condition, so the else branch runs for a null item, a
        // null title or an empty title alike.
        if ((audioItem != null) && ((title = audioItem.title) != null) && (title.length() > 0))
        {
            String artist = audioItem.artist;

            String year = audioItem.year;

            String album = audioItem.album;

            boolean hasArtist = artist != null && artist.length() > 0;

            boolean hasYear = year != null && year.length() > 0;

            boolean hasAlbum = album != null && album.length() > 0;

            // The bracket is added only when at least one of artist, year and album is present,
            // and the pieces present are joined with ", " in that order.
            if (hasArtist || hasYear || hasAlbum)
            {
                title += " (";

                if (hasArtist)
                {
                    title += artist;

                    if (hasYear)
                    {
                        title += ", " + year;
                    }

                    if (hasAlbum)
                    {
                        title += ", " + album;
                    }
                }
                else if (hasYear)
                {
                    title += year;

                    if (hasAlbum)
                    {
                        title += ", " + album;
                    }
                }
                else if (hasAlbum)
                {
                    title += album;
                }

                title += ")";
            }

            // Remote items also carry their URI, separated by a space, so the shared text includes
            // where the track can be found.
            if (audioItem.isRemote())
            {
                if (title.length() > 0)
                {
                    title += " ";
                }

                title += audioItem.uri;
            }
        }
        else
        {
            // Without a usable title the URI becomes the text; with neither, the text is empty and
            // only the listening_to wrapper remains.
            if ((audioItem != null) && ((uri = audioItem.uri) != null) && (uri.length() > 0))
            {
                title = audioItem.uri;
            }
            else
            {
                title = "";
            }
        }

        // The built text is passed as the format argument of the listening_to resource string.
        return getString(R.string.listening_to, title);
    }

    /**
     * Returns false only when a TelephonyManager is available and reports PHONE_TYPE_NONE; if the
     * service cannot be obtained, telephony is assumed present. The result hides the ringtone menu
     * item and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        boolean ret = true;

        // Class.cast passes null through, so a missing service leaves tm null and the default of
        // true stands.
        TelephonyManager tm = TelephonyManager.class.cast(getSystemService(Context.TELEPHONY_SERVICE));

        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * A null argument is never new; a null lastStatusHtml makes any non-null URI new, which is the
     * state of a fresh activity.
     */
    private boolean isNewStatusHtml(String statusHtml)
    {
        return (statusHtml != null) && (!statusHtml.equals(lastStatusHtml));
    }

    /**
     * Ends the track info lookup: the task is done. (The stream info listener, track info callback
     * and fallback call it as the progress dialog goes.)
     */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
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
        pendingTrackInfoItem = null;
    }

    /**
     * Delivers a finished lookup: the task and pending item are cleared at once, and the dialog
     * work is posted through handler, which was created with the activity and so runs its
     * runnables on the main thread. Posting also keeps removeDialog out of an onPrepareDialog call
     * that may still be running.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo)
    {
        trackInfoTask = null;

        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed first, so the spinner is gone before the info
                    // dialog appears.
                    removeDialog(ACTIVITY_DIALOG_PROGRESS);

                    // The value returned by StreamInfo.empty() is treated as "no stream data" and
                    // compared with !=, so in that case the section text comes from the playlist
                    // item alone.
                    if (trackInfo != null && trackInfo != StreamInfo.empty())
                    {
                        String separator = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            // For example, title "Radio One" and song "Track X" give "Radio One",
                            // a blank line, then "Track X".
                            trackInfoTitle = audioItem.title + separator + separator + trackInfo.getSongTitle();
                        }
                        else
                        {
                            // Use the information from the playlist
                            trackInfoTitle = audioItem.title;
                        }

                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, each taken from a field of
                        // trackInfo and joined by the line separator.
                        trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        // Use the information from the playlist
                        trackInfoTitle = audioItem.title;

                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on this path, so onPrepareDialog hides
                    // those three sections for info shown from here.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Every field read by onPrepareDialog must be set before this call, since
                    // showDialog creates the dialog if needed and then prepares it from those
                    // fields.
                    showDialog(ACTIVITY_DIALOG_TRACK_INFO);

                    isNewStatusHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Caching support
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Set by startCacheTask before execute; doInBackground dereferences it and reads the
         * activity's playlist and service fields from its background thread.
         */
        Audio292487 activity;

        /**
         * Reconciles cache state with the files on disk and with the player: finished items whose
         * file is gone are marked unfinished, queued items are started when downloads are allowed,
         * stale playing or streaming marks are stopped, and the current track is marked from the
         * service. Returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean modified = false;

            // Both services are copied once, so the loop keeps using the same instances even if
            // onStop clears the activity's fields while it runs.
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;

            if (activity.playlist != null && cacheService != null)
            {
                // Read once per run; when caching is off, every finished item counts as missing
                // and is reset to unfinished.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();

                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    // When the service plays some other playlist, no row of this playlist is
                    // treated as current below.
                    boolean isActivityPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());

                    // AudioItem.empty() is used as the current item when the playlists differ; the
                    // checks below also test isActivityPlaylist, so no row counts as current in
                    // that case.
                    AudioItem currentItem = isActivityPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    // The loop checks isCancelled before each item, so a task replaced by
                    // startCacheTask or stopped in onStop ends early.
                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String sourceUri = audioItem.uri;

                            boolean isCurrentTrack = AudioItem.areSame(audioItem, currentItem);

                            // Only items the cache service already tracks have their finished flag
                            // and state checked; untracked items still reach the current-track
                            // marking below.
                            if (cacheService.contains(sourceUri))
                            {
                                CacheItem cacheItem = cacheService.getItem(sourceUri);

                                // If the file has finished downloading but doesn't exist on the file system,
                                // then mark it as no longer having finished downloading.
                                if (cacheItem.finished)
                                {
                                    // For example, an item marked finished whose cache file was
                                    // deleted gets setFinished(false) and the run reports a
                                    // change.
                                    boolean cacheFileExists = cacheEnabled && activity.isCacheFileAvailable(cacheService, sourceUri);

                                    if (!cacheFileExists)
                                    {
                                        cacheService.setFinished(sourceUri, false);

                                        modified = true;
                                    }
                                }

                                // The state is read from the same CacheItem fetched before
                                // setFinished, so the decision uses the state as it was at the
                                // start of this item.
                                CacheItem.CacheState itemState = cacheItem.state;

                                // Queued items start only when downloads are allowed. Live
                                // streams and items that can't be downloaded are never started.
                                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    // Start queued downloads.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        // Same call as the context menu's
                                        // download-if-not-downloading action, with both boolean
                                        // arguments false.
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                {
                                    // Items that are no longer the current track of this playlist are stopped.
                                    if (!isActivityPlaylist || !isCurrentTrack)
                                    {
                                        cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);

                                        modified = true;
                                    }
                                }
                            }

                            // The current row follows the service: playing from a stream gives
                            // STREAMING, playing otherwise gives PLAYING, paused gives PAUSED; a
                            // stopped service leaves the row's state as it is.
                            if (isActivityPlaylist && isCurrentTrack)
                            {
                                // The current item in the audio service playlist is the same as the current item for this activity.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);

                                        modified = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);

                                        modified = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);

                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the finished-file check runs; no download
                    // is started and no play state is changed.
                    int itemCount = activity.playlist.size();

                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String sourceUri = item.uri;

                            if (cacheService.contains(sourceUri))
                            {
                                CacheItem cacheItem = cacheService.getItem(sourceUri);

                                // If the file has finished downloading but doesn't exist on the file system,
                                // then mark it as no longer having finished downloading.
                                if (cacheItem.finished)
                                {
                                    boolean cacheFileExists = cacheEnabled && activity.isCacheFileAvailable(cacheService, sourceUri);

                                    if (!cacheFileExists)
                                    {
                                        cacheService.setFinished(sourceUri, false);

                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // Boxed so onPostExecute can read the result as a Boolean.
            return new Boolean(modified);
        }

        /**
         * Runs on the main thread after doInBackground; AsyncTask calls onCancelled instead for a
         * cancelled task, and the explicit check also covers a cancel that lands just before
         * delivery.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            // Unboxed in the condition below; doInBackground returns a non-null Boolean, so this
            // does not throw.
            Boolean updated = (Boolean) result;

            // If the state of one or more items changed, update the adapter.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    /**
     * True only when the service is present, the URI is non-empty and the file at the cache path
     * the service gives for that URI exists.
     */
    private boolean isCacheFileAvailable(AudioCacheService cacheService, String sourceUri)
    {
        return cacheService != null && sourceUri != null && sourceUri.length() > 0 && new File(cacheService.getPath(sourceUri)).exists();
    }

    /**
     * Provides the analytics event name for this activity type.
     *
     * @return The analytics event name for audio files from this activity.
     */
    private static String getAnalyticsEventName()
    {
        // Lower-cases the activity type and appends "_event", giving "audio_event".
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Static helper shared by every instance, used by isParentReachable with the "material"
     * argument.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * ringtone request.
     */
    private static final int REQUEST_CODE_LAUNCH_PREFERENCES = 50;

    /**
     * Created along with the activity on the main thread, so runnables posted to it run on the
     * main thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId and the share fallbacks
     * pass it to AppInfo.getAppName.
     */
    int themeColor = -1;

    /**
     * pendingRequestType and pendingRequestPosition carry a ringtone request across the permission
     * dialog or the settings screen; -1 in either means no request, and every path that ends a
     * request sets both back to -1.
     */
    private int pendingRequestType = -1;

    private int pendingRequestPosition = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is true.
     */
    private boolean needRefreshAction;

    /**
     * True when the refresh spinner was asked for but no refresh menu item existed yet;
     * onCreateOptionsMenu shows the spinner once the item is found.
     */
    private boolean progressPending;

    /**
     * The refresh item captured in onCreateOptionsMenu; null makes showRefreshAction defer and
     * hideRefreshAction only clear the pending flag.
     */
    private MenuItem refreshMenuItem;

    /**
     * One Toast is created and reused, so repeated mode changes replace its text instead of
     * queueing a new toast for each tap.
     */
    private Toast toast = null;

    /**
     * Replaced by applyThemeColors, which onCreate calls, before any indicator is tinted.
     */
    private int primaryTint = -0x20000001;

    /**
     * Derived from primaryTint in applyThemeColors and used for the inactive look of the shuffle
     * and repeat indicators.
     */
    private int secondaryTint = -0x20000001;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set when the audio service connects, cleared on unbind in onStop and on disconnect.
     */
    private boolean serviceBound = false;

    /**
     * Set before bindService and cleared in onStop, so onStart does not issue a second bind while
     * one is still waiting for onServiceConnected.
     */
    private boolean serviceStartRequested = false;

    /**
     * Audio and cache service connections and broadcast receivers
     */
    private AudioCacheService cacheService;

    /**
     * Set before binding in onStart and cleared after unbinding in onStop, so the two calls stay
     * paired.
     */
    private boolean cacheBound;

    /**
     * Obtained from the binder on connect; it is null before the first connection and after
     * onDestroy, and many handlers check it before use.
     */
    private AudioService audioService;

    /**
     * Each receiver field is non-null exactly while the receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * The running cache reconciliation; startCacheTask cancels it before starting a new one and
     * onStop cancels it.
     */
    private CacheUpdateTask cacheTask;

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The ringtone context menu item is also left out if Android's telephony service isn't available.
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * These flags gate both adding the matching context menu items and acting on them in
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Default and override methods
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio292487_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether a parent can be reached, using the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Each pause saves the scroll position and current track index, so a later bind of the adapter
     * can scroll back to where the user was.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        // Cleared here so the flag reflects only a retain that happened after the latest pause.
        retainingInstance = false;
    }

    /**
     * The framework calls this while recreating for a configuration change; the flag is set and
     * the base class's object is returned as it is.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The request code equals the pending type, so it maps to a ringtone, notification or alarm
     * type; on a grant the saved position is set as that sound. A denial does nothing more, and
     * the pending fields are cleared afterwards for every code, including ones passed up to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_AUDIO_PERMISSION_REQUEST_AS_RINGTONE:
                // An empty grantResults array means the request was interrupted, which is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The request was allowed
                    setAsRingtone(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_AUDIO_PERMISSION_REQUEST_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The request was allowed
                    setAsRingtone(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_AUDIO_PERMISSION_REQUEST_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The request was allowed
                    setAsRingtone(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other requests passed up to parents
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clearing here ends the request whatever the outcome, so a later settings-screen return
        // cannot replay it.
        pendingRequestType = -1;

        pendingRequestPosition = -1;
    }

    /**
     * Records the request first, then takes one of three paths: a rationale dialog whose OK asks
     * for the permission, a direct permission request, or, when storage permission is already
     * held, the ringtone call at once. For example, choosing alarm for row 3 with permission held
     * calls setAsRingtone(3, TYPE_ALARM).
     */
    private void requestSetAudioPermission(int requestType, int currentItemId)
    {
        pendingRequestType = requestType;

        pendingRequestPosition = currentItemId;

        // Only the write external storage permission is checked here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user asynchronously. After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestType when the button
                                // is pressed; it still holds requestType because nothing else
                                // resets it while the dialog is up.
                                ActivityCompat.requestPermissions(Audio292487.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button shares the default branch, so declining ends
                                // the request just as dismissing does.
                                pendingRequestType = -1;
                                pendingRequestPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;

                        pendingRequestPosition = -1;
                    }
                });

            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            // Permission has already been granted, so go ahead with the requested type.
            switch (requestType)
            {
                case SET_AUDIO_PERMISSION_REQUEST_AS_RINGTONE:
                    setAsRingtone(currentItemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_AUDIO_PERMISSION_REQUEST_AS_NOTIFICATION:
                    setAsRingtone(currentItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_AUDIO_PERMISSION_REQUEST_AS_ALARM:
                    setAsRingtone(currentItemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request has been acted on, so nothing remains pending.
            pendingRequestType = -1;

            pendingRequestPosition = -1;
        }
    }

    /**
     * On return from the write-settings screen the permission is checked again instead of reading
     * resultCode; if writing is now allowed and a request is still pending, it moves on to the
     * storage permission step, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_LAUNCH_PREFERENCES)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestPosition != -1)
                {
                    requestSetAudioPermission(pendingRequestType, pendingRequestPosition);
                }
            }
            else
            {
                pendingRequestType = -1;

                pendingRequestPosition = -1;
            }
        }

        // Passed on for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches by the clicked view's ID; play, pause and stop go to the service as intents,
     * while previous and next move only the local cursor when the service is playing some other
     * playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                // Play hands the whole playlist to the service and starts at the playlist's
                // current index, or 0 when there is no playlist.
                if (audioService != null)
                {
                    // Put the whole playlist into the service.
                    audioService.setPlaylist(this.playlist);

                    // startIndex is reset to 0 each time a playlist is handed over, here and in
                    // the other hand-over paths.
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);

                    playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

                    // startService delivers the play action to the already bound service instance.
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service only when it is playing this playlist;
                // otherwise they move the local playlist's cursor and redraw the rows so the
                // highlight follows.
                if (isPlayingPlaylist())
                {
                    // We're playing the current playlist, so go to the previous track
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Move to the previous track in the playlist only.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    // We're playing the current playlist, so go to the next track
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Move to the next track in the playlist only.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle to the next shuffle mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Set the shuffle mode but show a toast message to give feedback.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    // Set the shuffle mode but show a toast message to give feedback.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat off, single, all, off ...
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Change the repeat mode and show feedback as a toast message.
                switch (repeatMode)
                {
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

    /**
     * The item ID is the row position set by onCreateItemContextMenu and the group ID picks the
     * action; -1 and unknown groups go to the base class, while known groups report the event as
     * handled even when their checks stop them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean ret = false;

        // The item ID is the position of the selected track in the list.
        int position = item.getItemId();

        if (position != -1)
        {
            ret = true;

            // Get the context menu group that this item belongs to.
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled)
                    {
                        // Setting a sound needs two permissions in turn: write-settings first when
                        // required, then storage through requestSetAudioPermission;
                        // onActivityResult links the first step to the second.
                        if (canWriteSettings())
                        {
                            // Set the selected track as the ringtone.
                            requestSetAudioPermission(SET_AUDIO_PERMISSION_REQUEST_AS_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_AUDIO_PERMISSION_REQUEST_AS_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // Set the selected track as the notification sound.
                            requestSetAudioPermission(SET_AUDIO_PERMISSION_REQUEST_AS_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_AUDIO_PERMISSION_REQUEST_AS_NOTIFICATION, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            // Set the selected track as the alarm.
                            requestSetAudioPermission(SET_AUDIO_PERMISSION_REQUEST_AS_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(SET_AUDIO_PERMISSION_REQUEST_AS_ALARM, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    // Shares a text built from the row's item; a missing playlist or item shows an
                    // error toast and no share intent is started.
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                String extraText = buildNowPlayingText(audioItem);

                                // Falls back to a listening_to text naming the app when the built
                                // text is empty.
                                if (extraText.length() == 0)
                                {
                                    extraText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Only records the item and shows the spinner; onPrepareDialog for that dialog
                // reads pendingTrackInfoItem and starts the fetch.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            // The information is fetched in the background while a progress dialog is shown.
                            pendingTrackInfoItem = audioItem;

                            showDialog(ACTIVITY_DIALOG_PROGRESS);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:

                    // Pause and stop act only when the row is the current track of this same
                    // playlist in the service; a long-press on any other row does nothing.
                    if (audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        // Before the pause intent, startIndex is reset and auto-play is turned
                        // off.
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP:

                    if (audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stopIntent);
                    }
                    break;

                // With the cache service bound the download starts directly; otherwise the service
                // is started with a DOWNLOAD intent. This group passes true in the third argument
                // and in the AUTOPLAY extra, where the next group passes false.
                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_IF_REQUESTED:

                    if (this.playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            // Live streams can't be downloaded.
                            if (audioItem.type.isLiveStream())
                            {
                                // Leaves the switch with ret still true, so a live stream is
                                // reported as handled without any action.
                                break;
                            }

                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                // Start the service in the background.
                                Intent cacheIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);

                                cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);

                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_IF_NOT_DOWNLOADING:

                    if (this.playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable())
                        {
                            // Live streams can't be downloaded.
                            if (audioItem.type.isLiveStream())
                            {
                                break;
                            }

                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                // Start the service in the background.
                                Intent cacheIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);

                                cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the action does nothing.
                case CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD:

                    if (this.playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deleting works bound or not: unbound, the service is started with a DELETE
                // intent carrying the URI.
                case CONTEXT_MENU_GROUP_CACHE_DELETE_FILE:

                    if (this.playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                // Start the service in the background.
                                Intent cacheIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Playing and streaming a cached row both go through playTrackAt, which chooses
                // nothing by group.
                case CONTEXT_MENU_GROUP_PLAY_IF_CACHED:
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_GROUP_STREAM_IF_CACHED:
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // If the row is the service's current track, playback seeks to 0 and auto-play is
                // turned off; the stored progress is reset when the cache service is bound. For
                // any other row only the stored progress is reset, and without a cache service
                // nothing changes and no redraw happens.
                case CONTEXT_MENU_GROUP_CACHE_RESET_PROGRESS:
                    if (audioService != null && this.playlist != null)
                    {
                        boolean needUpdate;

                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;

                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            needUpdate = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);

                            needUpdate = true;
                        }
                        else
                        {
                            needUpdate = false;
                        }

                        if (needUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    ret = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    /**
     * Order matters: the controls stub is inflated before buttons are looked up, the recycler is
     * set up before any playlist is bound, and state is restored before choosing where the
     * playlist comes from, since that choice reads the restored track info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the action bar title
        setToolbarTitle(R.string.Audio292487_activity_title);

        // The stub is replaced by the music_controls layout, so the control IDs looked up below
        // exist only after this inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);

            // Give the inflated layout no ID of its own.
            stub.setInflatedId(View.NO_ID);

            // Attempt to inflate the stub into a real layout resource.
            View inflated = stub.inflate();

            // If the layout was not inflated, hide the stub.
            if (inflated == null)
            {
                // Hides the stub when inflation yields no view, so an empty stub does not take
                // space.
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already set, and each gets the activity as its click
        // listener; missing buttons are skipped.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleModeButton != null)
        {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatModeButton != null)
        {
            repeatModeButton.setOnClickListener(this);
        }

        // Later code uses recyclerView without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Declares that item changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1, so a value set earlier is kept.
        if (themeColor == -1)
        {
            themeColor = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;

        if (savedInstanceState != null)
        {
            // Restores track info fields saved by onSaveInstanceState; missing keys give null
            // strings and false flags.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);

            lastStatusHtml = savedInstanceState.getString(STATE_KEY_LAST_STATUS_HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);

            // True when a lookup was in progress or the info dialog was showing before recreation.
            trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);

            trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);

            trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);

            trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);

            trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);

            trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);

            // Defaults to 0 when the key was not saved, which happens when no info dialog view
            // existed.
            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);

            // The restored title is shown at once, before the service reconnects.
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean(STATE_KEY_START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        // No automatic play-from-start is requested at creation.
        pendingPlaylistRefresh = false;

        // When the manager is idle the playlist is produced now; when it is busy loading or
        // expanding, its later broadcast to PlaylistManagerReceiver supplies the playlist instead.
        if (!Audio292487_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check to see if the playlist is expandable when the playlist is built at runtime.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292487_track_types, R.array.Audio292487_track_files);

            if (playlistExpandable)
            {
                // Show the refresh action since it can be updated with time.
                needRefreshAction = true;

                // Load the saved playlist; it may be at most one day old unless track info is being shown.
                long maxPlaylistAgeMilliseconds = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;

                // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
                // PlaylistManagerReceiver handles after onStart registers it; 86400000 ms is 24
                // hours.
                loadPlaylist(maxPlaylistAgeMilliseconds);
            }
            else
            {
                // Create the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Same path as expandPlaylist builds, so both kinds of playlist share it.
                expander.path = PLAYLIST_FOLDER + "/" + PLAYLIST_HASH;

                // withResources returns the expander to use from here on, so its result is
                // reassigned before the remaining fields are set.
                expander = expander.withResources(this, R.array.Audio292487_track_files, R.array.Audio292487_track_titles, R.array.Audio292487_track_descriptions, R.array.Audio292487_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                expander.shuffleMode = getShuffleMode();

                expander.repeatMode = getRepeatMode();

                expander.className = getClass().getName();

                // The non-expandable playlist is built synchronously and bound at once, with no
                // manager round trip.
                playlist = expander.build();

                updateRecyclerView();
            }
        }
        else
        {
            // Only a fresh start re-checks expandability; after recreation the flags restored from
            // the bundle stand.
            if (savedInstanceState == null)
            {
                // Check to see if the playlist is expandable.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio292487_track_types, R.array.Audio292487_track_files);

                // Show the refresh action if the playlist can be expanded.
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner while an expansion is running; it is deferred if the menu has not
            // been created yet.
            if (Audio292487_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout spaceAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Loads the content ad into the contentAdLayout container.
        AdHelper.loadContentAd(this, spaceAdLayout);

        // Records the current rotation from the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Only expandable playlists react: an EXPANDED status asks for a new expansion, a SAVED status
     * reloads the saved file with a 24-hour age limit, and any other status leaves the playlist as
     * it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio292487_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Mirrors onStop: binds the audio service, registers the audio, ringtone, playlist and cache
     * receivers, binds the cache service and refreshes the seek bar. Each step is guarded, so a
     * start that follows a start without a stop does not bind or register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or while an earlier bind is still waiting for its
        // connection.
        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;

            Intent serviceIntent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then sets audioService.
            bindService(serviceIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Covers the five playback broadcasts that AudioServiceReceiver distinguishes by
            // action.
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");

            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");

            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");

            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Covers the set and error broadcasts of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Covers the five manager broadcasts handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache service keeps each track's cache state. The flag is set before binding, and
        // onStop clears it after unbinding.
        if (!cacheBound)
        {
            cacheBound = true;

            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null)
        {
            // Status changes, finished downloads and deletions all trigger a row redraw in
            // AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);

            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);

            filter.addAction(AudioCacheService.BROADCAST_DELETED);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            registerReceiver(cacheReceiver, filter);
        }
        // On a first start audioService is still null here, so the seek bar is disabled until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache task, stops blinking,
     * unbinds both services, unregisters every receiver and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding; an expansion started by this activity
        // asks the manager to save afterwards.
        if (playlistExpandable && !Audio292487_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelled before unbinding, so the task stops checking rows once the cache service is
        // gone.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);

            cacheTask = null;
        }

        // The service connection starts the blinking again while paused.
        if (blinker != null)
        {
            blinker.stop();
        }

        if (serviceBound)
        {
            // Both flags are reset after unbinding, so the next onStart binds again.
            unbindService(playlistServiceConnection);

            serviceBound = false;

            serviceStartRequested = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);

            cacheReceiver = null;
        }

        // cacheService is nulled along with the flag, which makes startCacheTask a no-op until the
        // next connection.
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);

            cacheBound = false;

            cacheService = null;
        }
        // Cached views are dropped so they are looked up again after the next start.
        titleView = null;

        seekBar = null;

        // Removes the refresh spinner and clears any pending request to show it.
        hideRefreshAction();
    }

    /**
     * Colors from the toolbar swatch: a background other than -1 paints the controls bar, and the
     * tint is passed on, where -1 again means resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(tintColor);
    }

    /**
     * Preferences come first, with SEQUENTIAL as the default; the playlist, then the service, then
     * SEQUENTIAL are tried only when no preferences object is returned. A stored name that is not
     * a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences audioPrefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

        if (audioPrefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPrefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive secondary tint, SHUFFLE keeps the current
     * icon in the primary tint, and any other value is drawn like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode indicatorMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (indicatorMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as getShuffleMode: preferences with OFF as the default, then playlist,
     * service and OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences audioPrefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

        if (audioPrefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(audioPrefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * ONE_TRACK has its own repeat-one icon; OFF and ALL_TRACKS share the repeat icon and differ
     * only by secondary versus primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode indicatorMode)
    {
        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatModeIndicator != null)
        {
            switch (indicatorMode)
            {
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, stores it
     * with a synchronous commit and shows the message when one is given; the menu handlers pass
     * null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences audioPrefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

        if (audioPrefs != null)
        {
            SharedPreferences.Editor editor = audioPrefs.edit();

            if (editor != null)
            {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The local playlist is reshuffled every time SHUFFLE is set; the service's playlist is
     * reshuffled only when its order differs from the local one, so a shared or already matching
     * playlist is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // From here the local variable shadows the field, so the field is reached as
        // this.playlist.
        Playlist playlist = null;

        if (audioService != null)
        {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // With no local playlist the service's playlist counts as different and is
                // shuffled.
                boolean isDifferentPlaylist = this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true;

                if (isDifferentPlaylist)
                {
                    // Only re-shuffle the playlist when it's different
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences audioPrefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

        if (audioPrefs != null)
        {
            SharedPreferences.Editor editor = audioPrefs.edit();

            if (editor != null)
            {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the single reused toast gets the new text and
     * is shown again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);

                toast.show();
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same as this activity's.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Picks the primary tint, from the toolbar theme's text color when the argument is -1 and from
     * the argument otherwise, derives the secondary tint as its inactive color, then tints each
     * control. When the theme attribute does not resolve, secondary equals primary.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int mainThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (mainThemeResId != 0)
            {
                this.primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, mainThemeResId));
            }
        }
        else
        {
            this.primaryTint = themeColor;
        }

        this.secondaryTint = this.primaryTint;

        // Resolved again even when a color was passed, since the secondary tint is always derived
        // from the toolbar theme.
        int mainThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (mainThemeResId != 0)
        {
            this.secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, mainThemeResId), this.primaryTint);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null)
        {
            playImage.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null)
        {
            pauseImage.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);

        if (titleTextView != null)
        {
            titleTextView.setTextColor(this.primaryTint);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);

        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(this.primaryTint);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null)
        {
            prevImage.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null)
        {
            nextImage.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);

        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(this.primaryTint);
        }
    }

    /**
     * Below API 23 writing settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings()
    {
        // From Android 6.0 (M), permission to write settings must be checked explicitly.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request, then offers the system screen where the user can allow writing settings;
     * the answer comes back in onActivityResult under REQUEST_CODE_LAUNCH_PREFERENCES.
     */
    private void requestWriteSettingsPermission(int requestAsType, int currentPosition)
    {
        // Set up for the requested write setting type when the request returns.
        pendingRequestType = requestAsType;

        pendingRequestPosition = currentPosition;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));

                        startActivityForResult(intent, REQUEST_CODE_LAUNCH_PREFERENCES);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;

                        pendingRequestPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;

                pendingRequestPosition = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the selected track as a ringtone, notification sound or alarm sound.
     *
     * @param currentItemId the position of the track in the playlist
     */
    private void setAsRingtone(int currentItemId, int newRingtoneType)
    {
        // This method requires external storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Checks run in order: external storage mounted, a playlist present, a valid index,
            // not a live stream, and telephony available when a ringtone is asked for; only then
            // is SetRingtoneService started with the item, the playlist folder and the type.
            if (playlist != null)
            {
                AudioItem audioItem;

                // isValidIndex guards getItem, so an out-of-range position shows the
                // could-not-get-item toast instead of failing.
                if (playlist.isValidIndex(currentItemId))
                {
                    audioItem = playlist.getItem(currentItemId);
                }
                else
                {
                    audioItem = null;
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // The toast names the refused type through getRingtoneTypeName.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(newRingtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && newRingtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", audioItem);

                        serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);

                        serviceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", newRingtoneType);

                        startService(serviceIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(newRingtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value; every caller in this class passes one of the
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * A cache broadcast only redraws the rows from the current cache data; it does not start a new
     * cache reconciliation.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed, so the rows show it.
            if (recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Broadcasts are ignored while the service is playing some other playlist, so this screen
     * shows only the state of its own playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only act on broadcasts while the service is playing this activity's playlist.
            if (isPlayingPlaylist())
            {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action))
                {
                    // STATE must be present and must name an AudioService.PlaybackState constant.
                    // Null or an unknown name is ignored.
                    String stateString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");

                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state;

                    try
                    {
                        // valueOf throws NullPointerException for a null name and
                        // IllegalArgumentException for an unknown one; both are RuntimeException,
                        // so either makes the receiver return without updating anything.
                        state = AudioService.PlaybackState.valueOf(stateString);
                    }
                    catch (RuntimeException e)
                    {
                        return;
                    }

                    switch (state)
                    {
                        // A new track is being prepared: the title comes from the service, the
                        // pause button shows, blinking stops and the position resets to 0.
                        case Preparing:
                        {
                            // Get the current service track so we know which one is being played.
                            if (audioService != null)
                            {
                                setTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                        }
                        break;

                        // updateSeekBar sets the maximum to the new duration and starts the
                        // once-per-second position updates.
                        case Playing:
                        {
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        // While paused the current time flashes through the blink timer instead of
                        // updating.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;

                        // The seek bar may have been nulled in onStop, so it is looked up again
                        // before being reset.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the title unless it shows the "no track" text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Any state change redraws every row so the play marker follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                    // The current track's row follows the player's state.
                    startCacheTask();
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position is ignored while no seek bar is held, and the time text is then
                    // left unchanged as well.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // A null or empty text shows the no_track string; otherwise a stopped service
                    // blanks the title unless it already shows no_track.
                    String nowPlayingText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");

                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        // While stopped, clear the text unless the title shows the "no track" text.
                        if ((audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))))
                        {
                            nowPlayingText = "";
                        }
                    }

                    setTitleText(nowPlayingText);
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action))
                {
                    // The error message replaces the title; a missing message leaves the title
                    // unchanged.
                    String errorString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");

                    if (errorString != null)
                    {
                        setTitleText(errorString);
                    }
                }
            }
        }
    }

    // Whether the current time is shown on the next blink.
    private boolean blinkVisible = false;

    /**
     * Each run toggles the current-time view between visible and invisible, giving a flash while
     * playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag flips only when the view exists, so the first run after the view
                // appears hides or shows it from the last stored value.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service, then reposts itself on the seek bar
     * after 1000 ms while the service is playing; the loop ends by itself once playback stops or
     * the seek bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Get the current position and set the seek bar to match.
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar, so the next run happens on the main thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * When the service is playing this playlist, the seek bar is enabled and filled from the
     * service; otherwise it is disabled. Since the maximum is the duration, positions from the
     * service map directly onto progress values.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means the title has not been refreshed since the last
                    // reset, so the now-playing text is pulled from the service.
                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // Get the current position and set the seek bar to match.
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 means unknown and shows "0:00" as the total time.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        // The duration isn't known.
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; only user drags act, seeking
                // in the service only while it plays this playlist, though the time text follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // Seek to the selected position.
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                // audioService is non-null inside this branch, so its playing state can be read
                // directly.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so saving state and the
     * no_track comparisons still see the latest text.
     */
    private void setTitleText(String titleText)
    {
        statusText = titleText;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(titleText);
        }
    }

    private void setCurrentTimeText(String currentTimeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * The pause button shows only when playing and when the service is playing this playlist; for
     * example, playback of some other playlist leaves the play button showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles manager broadcasts: a loaded or expanded playlist replaces the current one, a failed
     * load asks for an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // playlist with the old one; a service with no playlist also counts.
                boolean wasBound = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read from preferences and stamped onto the new playlist, so the user's
                // stored choice wins over whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The local variable shadows the field from here on, which is why the field is
                // written as Audio292487.this.playlist.
                Playlist playlist = Audio292487_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio292487.this.playlist = playlist;

                    Audio292487.this.playlist.repeatMode = repeatMode;

                    Audio292487.this.playlist.shuffleMode = shuffleMode;

                    // applyPlaylist runs before the adapter is updated so the current index taken
                    // from the service is already set when the rows are drawn.
                    applyPlaylist(Audio292487.this.playlist);

                    updateRecyclerView();

                    updateShuffleIndicator(getShuffleMode());

                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the stored modes, is written back through
                    // the manager.
                    savePlaylist();

                    // If the service had this playlist, hand it the loaded one.
                    if (wasBound)
                    {
                        audioService.setPlaylist(Audio292487.this.playlist);

                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Restarts the time blink when the service is paused on this playlist.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved playlist, a fresh expansion from the resource arrays is
                // requested.
                expandPlaylist();
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, except nothing is saved here and the spinner is hidden
                // afterwards even when no playlist arrived.
                boolean wasBound = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio292487_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio292487.this.playlist = playlist;

                    Audio292487.this.playlist.repeatMode = repeatMode;

                    Audio292487.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Audio292487.this.playlist);

                    updateRecyclerView();

                    updateShuffleIndicator(getShuffleMode());

                    updateRepeatIndicator(getRepeatMode());

                    // If the service had this playlist, hand it the expanded one.
                    if (wasBound)
                    {
                        audioService.setPlaylist(Audio292487.this.playlist);

                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    // Act based on the playlist status
                    switch (playlistStatus)
                    {
                        // Only an expansion error changes the screen; other error statuses leave
                        // the spinner as it is.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Playlist item actions here
     */
    @Override
    public final void onItemClick(int currentTrackIndex)
    {
        // Negative positions are ignored; any other position starts playback at that row.
        if (currentTrackIndex >= 0)
        {
            playTrackAt(currentTrackIndex);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row; each item's ID is the row position, read back by
     * onContextItemSelected, and the track info item is added only when the row's item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int currentTrackIndex)
    {
        // Only add items for a valid position.
        if (playlist != null && playlist.isValidIndex(currentTrackIndex))
        {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);

            if (audioItem != null)
            {
                // Use the track title as the context menu header.
                menu.setHeaderTitle(audioItem.title);

                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, currentTrackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // Use a generic string as the context menu header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only add the ringtone menu item if the device supports telephony.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, currentTrackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, currentTrackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_ALARM, currentTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE, currentTrackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Makes the row current locally, confirms through the adapter that the row exists, then hands
     * the whole playlist to the service and starts playing at that index. If the service is not
     * bound yet, the same play intent is also used to bind.
     */
    private void playTrackAt(int currentItemId)
    {
        // Set the playlist track index so the service knows where to start.
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(currentItemId);
        }

        // recyclerView is set in onCreate, so only the adapter can be missing here, and then
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = adapter != null ? adapter.getItem(currentItemId) : null;

        if (audioItem != null && audioService != null)
        {
            // Put the whole playlist into the service.
            audioService.setPlaylist(this.playlist);

            audioService.startIndex = 0;

            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", currentItemId);

            startService(playIntent);

            // Clearing the cached title view makes the next updateSeekBar refresh the title from
            // the service.
            titleView = null;

            if (!serviceBound)
            {
                serviceStartRequested = true;

                // Binding with the play intent lets onServiceConnected finish the setup once the
                // connection is ready.
                bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Binds the playlist to the list and restores the scroll position.
     */
    private void updateRecyclerView()
    {
        // The first call creates the adapter and later calls swap its playlist; either way the
        // saved scroll position is restored and a cache reconciliation is started for the new
        // rows.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                // The activity is passed three times, as the context and as the item-click and
                // context-menu listener interfaces it implements.
                PlaylistAdapter customAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio292487);

                recyclerView.setAdapter(customAdapter);
            }
            else
            {
                PlaylistAdapter customAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (customAdapter != null)
                {
                    customAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                // Defaults to the top row when no position has been saved.
                int index = preferences.getInt(PLAYLIST_SCROLL_POSITION, 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }

            }

            if (pendingPlaylistRefresh && playlist != null && audioService != null)
            {
                boolean isAudioServiceQueueUserPlaylist = this.playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so this plays from row 0 when the service is stopped,
                // or when it is paused on some other playlist; a paused service on this playlist
                // is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isAudioServiceQueueUserPlaylist)
                {
                    playTrackAt(0);
                }

                pendingPlaylistRefresh = false;
            }

            // The new playlist's rows get their cache states.
            startCacheTask();
        }
    }

    /**
     * Runs the CacheUpdateTask over the playlist, replacing one that is still running.
     */
    private void startCacheTask()
    {
        // A no-op until both a playlist and a bound cache service exist; the cache connection
        // calls this again when it connects.
        if (playlist == null || cacheService == null)
        {
            return;
        }

        if (cacheTask != null)
        {
            // Cancelling the older run keeps a single reconciliation going; that run then stops at
            // its next isCancelled check.
            cacheTask.cancel(true);
        }

        cacheTask = new CacheUpdateTask();

        // Must be set before execute, because doInBackground reads the activity at once.
        cacheTask.activity = this;

        cacheTask.execute();
    }

    /**
     * Saved instance state support methods.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All saved state is read in onCreate, so nothing more is restored here.
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Saves the track info state and UI flags; the pending item is written only when non-null, and
     * the scroll offset only when the info dialog and its scroll view exist.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(STATE_KEY_LAST_STATUS_HTML, lastStatusHtml);

        outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null)
                {
                    // The live scroll offset replaces the stored one, so rotating the screen keeps
                    // the dialog at the same place.
                    trackInfoScrollY = view.getScrollY();

                    outState.putInt(STATE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);

        outState.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);

        outState.putString(STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);

        outState.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);

        outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

        outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);

        outState.putBoolean(STATE_KEY_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(STATE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Inflates the options menu, promotes or removes the share item, and keeps the refresh item
     * only when needRefreshAction is set; a spinner requested earlier is shown now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Captured so showRefreshAction and hideRefreshAction can swap its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            // With no refresh item, the spinner methods only track the pending flag.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Replaces the refresh item with the refresh_progress layout; when the item does not exist
     * yet, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            progressPending = false;
        }
        else
        {
            // Show it once the menu item exists.
            progressPending = true;
        }
    }

    /**
     * A null action view brings back the plain refresh item; the pending flag is cleared whether
     * or not the item exists.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressPending = false;
    }

    /**
     * Runs before the menu is shown and checks the submenu items that match the current shuffle
     * and repeat modes, read from the same preferences as the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the menu items that match the current shuffle and repeat modes.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null)
        {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();

            if (shuffleSubmenu != null)
            {
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                int modeItemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem modeItem = shuffleSubmenu.findItem(modeItemId);

                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null)
        {
            SubMenu repeatSubmenu = repeatMode.getSubMenu();

            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode playlistMode = getRepeatMode();

                int modeItemId;

                switch (playlistMode)
                {
                    // default falls through into OFF, so an unexpected mode checks the off item.
                    default:
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = repeatSubmenu.findItem(modeItemId);

                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates each managed dialog once until removeDialog. The info dialog removes itself on OK or
     * cancel so the next lookup builds a fresh one; cancelling the spinner cancels a running
     * lookup and removes the spinner.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        AlertDialog.Builder builder;

        switch (id)
        {
            case ACTIVITY_DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated without a parent, since the dialog becomes its container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);

                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;

                        // The next track's info gets a fresh dialog.
                        removeDialog(ACTIVITY_DIALOG_TRACK_INFO);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;

                        removeDialog(ACTIVITY_DIALOG_TRACK_INFO);
                    }
                }).create();
                break;

            case ACTIVITY_DIALOG_PROGRESS:
                // An indeterminate spinner, because the lookup gives no progress amount.
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                // The lookup state and the dialog are cleared only when a task exists; with no
                // task, the cancel leaves them as they are.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the task if it's running and remove the dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(ACTIVITY_DIALOG_PROGRESS);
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
     * Runs on every showDialog. For the info dialog it fills each section from the stored strings.
     * For the spinner it starts the lookup that suits the pending item: stream metadata for live
     * streams, file metadata from assets, or a network read for other tracks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == ACTIVITY_DIALOG_TRACK_INFO)
        {
            // The sections are filled only while the dialog is meant to be showing and its view
            // has been inflated.
            if (showingTrackInfo && trackInfoView != null)
            {
                // If the title text is empty, use a default string.
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section follows one pattern: heading, divider line and text are all shown
                // when the string is non-empty and all hidden otherwise.
                boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);

                View artistLineView = trackInfoView.findViewById(R.id.artist_line);

                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (hasArtist)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);

                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // The album section follows the same show-or-hide pattern.
                boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);

                View albumLineView = trackInfoView.findViewById(R.id.album_line);

                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (hasAlbum)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);

                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // The year section follows the same pattern.
                boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);

                View yearLineView = trackInfoView.findViewById(R.id.year_line);

                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (hasYear)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);

                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // The stream status section follows the same pattern; showTrackInfo leaves it
                // empty when no stream data arrived.
                boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);

                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (hasShoutcast)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);

                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // The description section follows the same pattern and also restores the saved
                // scroll offset.
                boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);

                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);

                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (hasDescription)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);

                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog's views have been laid
                            // out and the content height is known.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == ACTIVITY_DIALOG_PROGRESS)
        {
            // A null item means there is nothing to look up; the last branch below then posts the
            // error toast.
            AudioItem selectedTrackItem = pendingTrackInfoItem;

            if (selectedTrackItem != null)
            {
                if (selectedTrackItem.type.isLiveStream())
                {
                    // Read the stream metadata, but only if it's different from the last time.
                    if (isNewStatusHtml(selectedTrackItem.uri))
                    {
                        pendingTrackInfoItem = selectedTrackItem;

                        // The listener is given this activity and the item; it hands the result
                        // back to this activity.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio292487_StreamInfoListener(this, selectedTrackItem));

                        trackInfoTask = metadataTask;

                        metadataTask.execute(new String[]{selectedTrackItem.uri});
                    }
                    else
                    {
                        // Called while the dialog is still being prepared, but its removeDialog
                        // and showDialog are posted, so they run after this method returns.
                        showTrackInfo(selectedTrackItem, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = selectedTrackItem;

                    // One callback serves both the asset and the network task, so results from
                    // either reach the activity the same way.
                    TrackInfoCallback callback = new Audio292487_TrackInfoCallback(this, selectedTrackItem);

                    if (selectedTrackItem.isAsset())
                    {
                        // Read from the assets.
                        AssetInfoTask assetTask = new AssetInfoTask(callback);

                        trackInfoTask = assetTask;

                        try
                        {
                            String fileName = selectedTrackItem.uri;

                            String folder = playlist != null ? playlist.folder : null;

                            // For example, folder "music" and file "a.mp3" give "music/a.mp3"; a
                            // null or empty folder gives "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                            // openFd throws IOException when the asset is missing or stored
                            // compressed, which sends control to the fallback below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // The lookup state is cleared before the fallback, so a recreation
                            // does not retry the failed asset.
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            // removeDialog is posted rather than called directly, because this
                            // runs while showDialog is preparing that same dialog. The info dialog
                            // then shows the item's own title and description.
                            if (handler != null)
                            {
                                handler.post(new Audio292487_TrackInfoFallback(this, selectedTrackItem));
                            }
                        }
                    }
                    else
                    {
                        // Read from the network.
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);

                        // Stored so a cancel of the spinner or onDestroy can stop the network
                        // read.
                        trackInfoTask = streamTask;

                        streamTask.execute(new String[]{selectedTrackItem.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // There is no track item to check: the dialog goes, with the unable-to-get toast.
                handler.post(new Audio292487_TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Items handled here return true; the shuffle items set the mode but report unhandled so the
     * base class also sees them, and the repeat items are unhandled when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean handledItem = true;

        if (id == R.id.goto_current_track)
        {
            // Only shows the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.refresh)
        {
            // Save the list state.
            savePlaylistState();

            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                handledItem = false;
            }
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                handledItem = false;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                handledItem = false;
            }
        }
        else if (id == R.id.share)
        {
            // Prefers the service's current track and its now-playing text, adding the URI for
            // remote items; without a service track the local current item is used; with neither,
            // a listening_to text naming the app is shared.
            String shareText = "";

            if (audioService != null && audioService.hasTrack())
            {
                String audioTitle = audioService.getNowPlayingText();

                // The no_track text is not shared as a title.
                if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, audioTitle);
                }

                AudioItem currentAudioItem = audioService.getCurrentItem();

                if (currentAudioItem != null && currentAudioItem.isRemote())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }

                    shareText += currentAudioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(shareIntent);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

            // The shuffle mode is set and the item is still passed to the base class.
            handledItem = false;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

            handledItem = false;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }
        }
        else
        {
            handledItem = false;
        }

        // The base class is consulted only for items not handled here.
        return handledItem || super.onOptionsItemSelected(item);
    }

    /**
     * Saving, loading and expanding the playlist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the saved file if it is no older than maxAgeMillis; the outcome
        // comes back as a broadcast.
        Intent playlistIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.action.LOAD", null, this, Audio292487_PlaylistManager.class);

        playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(playlistIntent);
    }

    /**
     * Saves the first fully visible row, the player state name and the current index with a
     * synchronous commit. For example, when no row is fully visible the first index is -1 and 0 is
     * stored instead.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Get the index of the top item.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            topIndex = topIndex != -1 ? topIndex : 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt(PLAYLIST_SCROLL_POSITION, topIndex);

                    if (this.playlist != null)
                    {
                        if (this.playlist.playerState != null)
                        {
                            editor.putString(PLAYLIST_STATE, this.playlist.playerState.name());
                        }

                        editor.putInt(PLAYLIST_POSITION, this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist itself goes to the manager through setCurrentPlaylist, not in the intent, so it
     * is set before the save service is started.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.action.SAVE", null, this, Audio292487_PlaylistManager.class);

        playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Must run before startService, since the manager reads the playlist set here.
        Audio292487_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(playlistIntent);
    }

    /**
     * Stores a fresh expander-built playlist with the manager, then asks it to expand from the
     * resource arrays and save the result; the application context is used for the intent, and the
     * spinner appears until PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292487.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292487_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The char '/' concatenates the same way as the string "/" used in onCreate, so both paths
        // match.
        expander.path = PLAYLIST_FOLDER + '/' + PLAYLIST_HASH;

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();

        expander.repeatMode = getRepeatMode();

        expander.className = getClass().getName();

        Audio292487_PlaylistManager.setCurrentPlaylist(expander.build());

        // Ask the service to expand the playlist and save it afterwards.
        playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292487_track_files);

        playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292487_track_titles);

        playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292487_track_descriptions);

        playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292487_track_types);

        playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        playlistIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        showRefreshAction();
    }

    /**
     * Hands a new playlist to the service while keeping the playing track current. At both call
     * sites the field already holds incomingPlaylist. The service's own index is reused when it
     * still points at the playing item; otherwise the item is searched for in the new playlist,
     * first as an item and then by URI.
     */
    private void applyPlaylist(Playlist incomingPlaylist)
    {
        if (audioService != null && incomingPlaylist != null)
        {
            Playlist serviceQueue = audioService.getPlaylist();

            if (serviceQueue != null)
            {
                Playlist.reset();

                if (!serviceQueue.matches(playlist))
                {
                    // When the service's queue is some other playlist, the service is left
                    // untouched.
                    if (!serviceQueue.isSameAs(incomingPlaylist))
                    {
                        return;
                    }

                    // Find the index of the current track.
                    int currentTrackIndex = serviceQueue.getCurrentIndex();

                    // For example, if the queue's index 4 holds the playing item, incoming index 4
                    // is used; if not, a playing item found at index 7 of the new list gives 7.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(serviceQueue.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrackItem = audioService.getCurrentItem();

                        if (currentTrackItem != null)
                        {
                            currentTrackIndex = incomingPlaylist.indexOf(currentTrackItem);

                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = incomingPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index that is not found, or not valid in the new playlist, leaves its
                    // current index unchanged.
                    if (incomingPlaylist.isValidIndex(currentTrackIndex))
                    {
                        incomingPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The service's playback state is copied whenever the service has a queue,
                // including when the queue already matched.
                incomingPlaylist.playerState = audioService.getState();
            }

            // The service gets the new playlist even when it had no queue before.
            audioService.setPlaylist(incomingPlaylist);

            audioService.startIndex = 0;
        }
    }

    private ServiceConnection playlistServiceConnection = new ServiceConnection()
    {
        // On connect the seek bar and blink state are set up from the service, then either the
        // service's queue is adopted when it holds this same playlist, or this playlist is pushed
        // to a service whose queue is missing or empty.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service object comes from the binder's serviceRef; later code dereferences it
            // without checks, so the reference must be live at connect time.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceQueue = audioService.getPlaylist();

                // An empty queue counts as no queue, so this playlist is pushed.
                if (serviceQueue != null && serviceQueue.size() != 0)
                {
                    boolean isSamePlaylist = playlist.isSameAs(serviceQueue);

                    if (isSamePlaylist)
                    {
                        // The service's queue object replaces the local playlist, so the adapter
                        // and the service share one current index and order.
                        playlist = serviceQueue;

                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        PlaylistAdapter customAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (customAdapter != null)
                        {
                            customAdapter.setPlaylist(serviceQueue);
                        }
                    }
                }
                else
                {
                    // Put the whole playlist into the service.
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                }

                // A requested play from the start runs once the service exists, and the request is
                // then cleared.
                if (pendingPlaylistRefresh)
                {
                    playTrackAt(0);

                    pendingPlaylistRefresh = false;
                }
            }

            // Update the indicators based on the stored playlist modes.
            updateShuffleIndicator(getShuffleMode());

            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, loads the cache index from CACHE_FILENAME and starts a reconciliation of the
     * rows; on disconnect the service and observer references are dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            // Already set in onStart before binding; set again here so a live connection always
            // reads as bound.
            cacheBound = true;

            cacheService.queueLoad(CACHE_FILENAME);

            startCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheService = null;

            cacheObserver = null;
        }
    };
}
