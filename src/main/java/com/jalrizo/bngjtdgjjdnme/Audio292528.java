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
 * Acts as its own click listener for the control buttons, its own row click listener and its own
 * row context-menu builder, so the adapter and the buttons report back here and playback requests
 * come from one place.
 */
public class Audio292528 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // PLAYLIST_SETTINGS_FILENAME is for storing shuffle and repeat defaults in
    private static final String PLAYLIST_SETTINGS_FILENAME = "com.jalrizo.bngjtdgjjdnme."
            + "AudioActivity";

    // PLAYLIST_FILENAME, PLAYLIST_TYPE_SHUFFLE/_REPEAT are for storing
    // playlist-settings-related data in key-value pairs
    private static final String PLAYLIST_FILENAME = "Audio292528_playlist.json";
    /**
     * The value stored under this key is a ShuffleMode constant name written by setShuffleMode;
     * getPlayOrder turns it back into the enum with valueOf.
     */
    private static final String PLAYLIST_TYPE_SHUFFLE = "PLAYLIST_MODE";
    /**
     * Holds a RepeatMode constant name written by setRepeatMode and read back by getRepeatMode;
     * renaming an enum constant makes a stored value unreadable.
     */
    private static final String PLAYLIST_TYPE_REPEAT = "REPEAT_MODE";

    // Constants for requesting a special permission
    private static final int PERMISSION_RINGTONE = 1;
    /**
     * These codes are both the requestCode given to ActivityCompat.requestPermissions and the
     * selector that requestStoragePermission and onRequestPermissionsResult switch on to choose
     * the RingtoneManager type; they stay in permissionRequestCode while a dialog or the settings
     * screen is pending.
     */
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_LOADING is shown first; its onPrepareDialog starts the metadata fetch, and
     * showTrackInfo later removes it and shows DIALOG_TRACK_INFO with the result.
     */
    private static final int DIALOG_LOADING = 3;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Toolbar background colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int swatchColor;
    /**
     * Last text passed to updateTitle, kept even when the title view is missing so it can be saved
     * in the instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it is null until the first binding
     * completes, which is why nearly every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true before bindService in onStart, not in the connection callback, so a second
     * onStart while the bind is in flight does not bind again; onStop clears it after unbinding.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one task is kept here: startCacheStatusTask cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Runs the CacheStatusTask over the playlist, replacing one that is still running.
     */
    private void startCacheStatusTask()
    {
        // The task compares the playlist against the cache, so without both there is nothing to
        // do; an earlier task, if one exists, keeps running in this case.
        if ((currentPlaylist == null) || (cacheService == null))
        {
            return;
        }

        if (cacheStatusTask != null)
        {
            // cancel(true) makes isCancelled true, so the loop in doInBackground stops at its next
            // item and onPostExecute skips the adapter refresh for the stale result.
            cacheStatusTask.cancel(true);
        }

        cacheStatusTask = new CacheStatusTask();
        // The task reads this activity's fields from its background thread, so the reference has
        // to be set before execute hands it to that thread.
        cacheStatusTask.activity = this;
        cacheStatusTask.execute();
    }
    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog and read in onSaveInstanceState to
     * capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info ScrollView; saved with the instance state and
     * reapplied through a posted Runnable once the dialog is laid out.
     */
    int scrollY;
    /**
     * The trackXxx strings are what the track-info dialog shows; populateTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and an empty or null string
     * hides that section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; set by context-menu group 6 before DIALOG_LOADING is
     * shown, saved as a Parcelable so a recreated screen starts the fetch again, and cleared once
     * a result is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so the loading dialog's cancel listener and onDestroy can stop it.
     */
    TrackInfoTask metadataTask;
    /**
     * isNewHtml compares a stream uri with this value; when they are equal, onPrepareDialog skips
     * the network fetch and shows empty stream info. volatile makes writes from any thread visible
     * to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded; such a playlist
     * goes through the playlist manager service, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or initPlaylist starts playback from track 0 and
     * clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; startRefreshProgress uses
     * startProgressWhenReady to defer the spinner until then.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; it is set when the playlist
     * is expandable and is carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Must be true before showDialog(DIALOG_TRACK_INFO), because onPrepareDialog fills the
     * dialog's views only while it is set; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist object; it can be a different object from the service's playlist,
     * so "same list" checks go through isSameAs rather than reference equality.
     */
    private Playlist currentPlaylist;
    private CacheBinding cacheBinding;
    /**
     * The view fields below are looked up lazily with findViewById; onStop nulls titleView and
     * seekBar, and playTrack nulls titleView so the next updateSeekBar reloads the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app-name resource through AppInfo; the share actions use it
     * for fallback text.
     */
    int appId = -1;
    /**
     * permissionRequestCode and permissionItemIndex remember which sound type and which row a
     * permission round trip is for; -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast; its text is replaced before each show.
     */
    private Toast toast = null;

    // Audio controls active and inactive colors
    private int activeColor = 0xDFFFFFFF;
    /**
     * activeColor and inactiveColor start equal; updateControlColors recomputes both from the
     * toolbar theme or the swatch, active for enabled controls and inactive for the shuffle and
     * repeat indicators when they are off.
     */
    private int inactiveColor = 0xDFFFFFFF;

    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart and playTrack do not request a second binding while one is
     * pending; onStop resets it together with serviceBound.
     */
    private boolean startRequested = false;
    /**
     * The flags below gate the ringtone, notification, alarm and share entries of the row context
     * menu and the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blink tick; it picks the visibility the current-time view gets on the next
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the UI thread, so Runnables posted from background callbacks such as
     * showTrackInfo run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    // Connect to playback service
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Runs once a bindService call from onStart or playTrack connects. If the service already
        // holds a non-empty playlist that isSameAs ours, the screen adopts the service's object so
        // both share one current index; if the service has no tracks it is given ours; if it plays
        // another list, that list is left alone.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Store the service from the binder
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            // set serviceBound to true
            serviceBound = true;

            // Update the seek bar
            updateSeekBar();

            // Are we paused?
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Is currentPlaylist not null?
            if ((currentPlaylist != null) && (audioService != null))
            {
                // Get the current service playlist
                Playlist servicePlaylist = audioService.getPlaylist();

                // A null or empty service playlist leads to the else branch, which hands over our
                // list; a non-empty list that is a different playlist is not touched here.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Do they match?
                    if (currentPlaylist.isSameAs(servicePlaylist))
                    {
                        // Update the current playlist to the new one
                        currentPlaylist = servicePlaylist;

                        // Set start index of service to 0
                        // and do not automatically start playback.
                        audioService.startIndex = 0;
                        // startIndex 0 with autoplay off means handing the playlist over starts no
                        // sound; playback begins only when a play intent is sent.
                        audioService.setAutoPlay(false);

                        // Update the playlist in the recycler
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            // The adapter now draws the service's object, so row highlighting
                            // follows the service's current index.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Hand the current playlist to the service
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    // Same handover as above: the service gets the list but does not start playing
                    // it.
                    audioService.setAutoPlay(false);
                }

                // Got an update pending
                if (refreshPending)
                {
                    // Playback force playlist from the beginning
                    playTrack(0);

                    // Clear refresh flag
                    refreshPending = false;
                }
            }

            // Update the shuffle/repeat indicators
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Connect to cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // queueLoad receives the name of this screen's cache data file, and the row status pass
        // starts right away because cacheService has just become available.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Store the service from the binder
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            // Already true from onStart; it is set again here as well.
            cacheBound = true;

            // Submit the cache for loading
            cacheService.queueLoad("Audio292528_cache.dat");

            // The rows get their cache states
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
            // cacheService goes back to null, so the context-menu download and delete actions fall
            // back to sending Intents to AudioCacheService.
            cacheBinding = null;
        }
    };

    /**
     * Blinks the current time while playback is paused
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable()
        {
            // Each tick toggles the current-time view. With blinkVisible starting false, the first
            // tick hides the time and sets the flag to true, the second shows it again, and so on;
            // stopBlinking makes it visible at the end.
            @Override
            public final void run()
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

                    blinkVisible = !blinkVisible;
                }
            }
        });

    // Progress update runnable
    private Runnable progressUpdater = new Runnable()
    {
        // Re-posts itself every 1000 ms while the service reports playing, so the chain ends by
        // itself on pause or stop; updateSeekBar starts a new chain.
        @Override
        public final void run()
        {
            // Do we have audio service?
            if (audioService != null)
            {
                // Do we have a seek bar?
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service cannot report one; the time label then
                    // reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Are we playing?
                    if (audioService.isPlaying())
                    {
                        // Update after 1 second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)", with missing parts skipped and the uri added for
     * remote items, then wraps it in the listening_to string. Example: title "Song", artist "A",
     * no album, year "1999" gives "Song (A, 1999)". A null item, or one with no title and no uri,
     * gives listening_to with an empty argument.
     */
    private String buildTrackText(AudioItem currentItem)
    {
        // Calculate text values
        String trackText;
        if (currentItem != null)
        {
            trackText = currentItem.title;
            if ((trackText != null) && (trackText.length() > 0))
            {
                // The track has a title;
                // Create base text.

                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                boolean show_artist = ((artist != null) && (artist.length() > 0));
                boolean show_album = ((album != null) && (album.length() > 0));
                boolean show_year = ((year != null) && (year.length() > 0));

                // Any description of a track (artist, album and/or year)?
                if (show_artist || show_album || show_year)
                {
                    String format = trackText + " (";

                    if (show_artist)
                    {
                        format += artist;

                        if (show_album)
                        {
                            format += ", " + album;
                        }

                        if (show_year)
                        {
                            format += ", " + year;
                        }
                    }
                    else if (show_album)
                    {
                        format += album;

                        if (show_year)
                        {
                            format += ", " + year;
                        }
                    }
                    else if (show_year)
                    {
                        format += year;
                    }

                    trackText = format + ")";
                }

                // Append the uri if the item shares it
                if (currentItem.isRemote())
                {
                    // A single space separates the uri from the text before it.
                    if (trackText.length() > 0)
                    {
                        trackText += " ";
                    }

                    trackText += currentItem.uri;
                }
            }
            else
            {
                // With no title, the uri alone stands for the track, or an empty string when there
                // is none.
                String uri = currentItem.uri;

                if ((uri != null) && (uri.length() > 0))
                {
                    trackText = currentItem.uri;
                }
                else
                {
                    trackText = "";
                }
            }
        }
        else
        {
            trackText = "";
        }

        return getString(R.string.listening_to, trackText);
    }

    ///// Permission checker /////

    private void requestStoragePermission(int requestCode, int itemId)
    {
        // Stored first because the answer can come later, from the rationale dialog, from
        // onRequestPermissionsResult or from the granted branch below, and each of them needs both
        // values.
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemId;

        // Do we have WRITE_EXTERNAL_STORAGE permission?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Write permission has not been granted;
            // Have we been asked before?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Build the confirmation dialog
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        // Yes -> Request permission
                        case DialogInterface.BUTTON_POSITIVE:
                            // The system answers in onRequestPermissionsResult with this code,
                            // which maps it back to a sound type and uses permissionItemIndex for
                            // the row.
                            ActivityCompat.requestPermissions(Audio292528.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                permissionRequestCode);

                            break;

                        // No -> Just clear the pending request
                        case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel and any other button discard the pending request so a later
                        // result cannot act on it.
                        default:
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;

                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Back or tapping outside the dialog discards the pending request too.
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            }
            else
            {
                // Just request it
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else
        {
            // We have the permission so go ahead and set the selected sound
            switch (requestCode)
            {
            // Permission already granted: the code picks the RingtoneManager type and the sound is
            // set now, without a round trip.
            case Audio292528.PERMISSION_RINGTONE:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);

                break;

            case Audio292528.PERMISSION_NOTIFICATION:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case Audio292528.PERMISSION_ALARM:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);

                break;

            default:
                break;
            }

            // Clear the pending request
            this.permissionRequestCode = -1;
            // Cleared after acting so onActivityResult or onRequestPermissionsResult cannot repeat
            // the request.
            this.permissionItemIndex = -1;
        }
    }

    ///// Playlist Management /////

    private void loadPlaylist(long maxAge)
    {
        // Asks Audio292528_PlaylistManager to load the saved playlist file if it is no older than
        // maxAge milliseconds; PlaylistManagerReceiver gets PLAYLIST_LOADED, which installs the
        // list, or PLAYLIST_NOT_LOADED, which starts an expansion. onCreate and onRestart pass
        // 86400000, which is 24 hours.
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.action.LOAD", null, this,
            Audio292528_PlaylistManager.class);

        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", Audio292528.PLAYLIST_FILENAME);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(intent);
    }

    /**
     * Fills the dialog fields from the item plus stream data; result is compared by reference with
     * StreamInfo.empty(), so only that shared object counts as "no stream data".
     */
    private void populateTrackInfo(AudioItem item, StreamInfo result)
    {
        // Do we have stream data?
        if ((result != null) && (result != StreamInfo.empty()))
        {
            String eol = System.getProperty("line.separator");

            // A non-empty song title goes under the item title after a blank line, for example
            // "Station\n\nSome Song" on a system whose line separator is "\n".
            if (result.getSongTitle().length() > 0)
            {
                trackTitle = item.title + eol + eol + result.getSongTitle();
            }
            else
            {
                trackTitle = item.title;
            }

            // Any non-zero online value counts as online.
            String status = (result.online != 0)
                ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline);

            // Five lines: status, current and unique listeners, peak listeners, max listeners, and
            // bitrate, each from a format string.
            trackShoutcast = status + eol
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                + eol
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
                + getString(R.string.metadata_max_listeners, result.maxListeners) + eol
                + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            // No stream data;
            // All we can do is show the title.
            trackTitle = item.title;
            trackShoutcast = "";
        }

        // Artist, album and year are always cleared, which makes onPrepareDialog hide those
        // sections; only the description comes from the item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    // Call this only after background fetch has completed
    void showTrackInfo(final AudioItem item, final StreamInfo result)
    {
        // Clear the metadata task
        metadataTask = null;

        // Clear the pending item
        pendingItem = null;

        // Do we have a handler?
        if (handler != null)
        {
            // Post this to the UI thread
            handler.post(new Runnable()
            {
                // The order matters: the loading dialog goes first, the fields are filled, the
                // scroll is reset to the top, and showingTrackInfo is set before showDialog
                // because onPrepareDialog fills the views only when that flag is true.
                @Override
                public final void run()
                {
                    // Remove the loading dialog
                    removeDialog(DIALOG_LOADING);

                    // Now pre-populate the dialog with
                    // the most recent track info.
                    populateTrackInfo(item, result);

                    // Set scroll y to top
                    scrollY = 0;
                    showingTrackInfo = true;

                    // Show track info dialog
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    ///// Playlist Action Handlers /////

    private void updateShuffleIndicator(Playlist.ShuffleMode playOrder)
    {
        // SHUFFLE only recolours the button and keeps its current drawable; the other modes set
        // the shuffle drawable and the inactive colour.
        ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            switch (playOrder)
            {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                break;

            case SHUFFLE:
                shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                break;

            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                break;
            }
        }
    }

    /**
     * Sets the mode on both the screen's and the service's playlist, since they can be separate
     * objects. Our list is shuffled when SHUFFLE is chosen, and the service's list is shuffled too
     * unless hasSameOrder says it already matches ours; with no playlist of our own it is always
     * shuffled. The choice is then stored and an optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode playOrder, String text)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = playOrder;

            if (playOrder == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist;

        // Do we have audio service?
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        // Do we have a service playlist?
        if (servicePlaylist != null)
        {
            // Adjust shuffle accordingly
            servicePlaylist.shuffleMode = playOrder;

            if ((playOrder == Playlist.ShuffleMode.SHUFFLE)
                && ((currentPlaylist != null) ? !servicePlaylist.hasSameOrder(currentPlaylist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        // Update shuffle button
        updateShuffleIndicator(playOrder);

        // commit writes the setting synchronously, so getPlayOrder, called right after by
        // updateIndicators or the menu, reads the new value.
        SharedPreferences settings = getSharedPreferences(PLAYLIST_SETTINGS_FILENAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_TYPE_SHUFFLE, playOrder.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0))
        {
            showToast(text);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK gets its own drawable; ALL_TRACKS and ONE_TRACK use the active colour, OFF the
        // inactive one.
        final ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            // Update the image
            switch (repeatMode)
            {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                break;

            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                break;

            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(Audio292528.this, R.attr.colorPrimary));
                repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                break;

            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the screen's playlist through its field, so
     * both agree even when they are separate objects; the value is stored as the default for later
     * playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = repeatMode;
        }

        // Update the image
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences(PLAYLIST_SETTINGS_FILENAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_TYPE_REPEAT, repeatMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0))
        {
            showToast(text);
        }
    }

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // the cancel listener covers back and touches outside.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Show the pause button while playing, the play button otherwise
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while the service is playing this screen's playlist;
        // playback of another list leaves the play button visible here. Exactly one of the two
        // buttons is visible after each call.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Static with an explicit cache service so CacheStatusTask can call it. False with no cache
     * service or an empty name; otherwise checks that the cache file exists on disk.
     */
    private static boolean isCachedFile(AudioCacheService cache, String filename)
    {
        return (cache != null)
            && (filename != null)
            && (filename.length() > 0)
            && new File(cache.getPath(filename)).exists();
    }

    private boolean isNewHtml(String uri)
    {
        // True for any non-null uri that differs from lastBadHtml; a null uri gives false.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        // On the system's "modify settings" screen the user grants this app write access; the
        // screen is opened with request code 50, and onActivityResult continues with
        // requestStoragePermission if access was granted.
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                // Yes -> Open the system settings screen
                case DialogInterface.BUTTON_POSITIVE:
                    // The package uri makes the system settings screen open directly on this app's
                    // entry.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                    startActivityForResult(intent, 50);

                    break;

                // No -> Just clear the pending request
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;

                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    // Hand a freshly loaded playlist to the service, keeping the current track
    private void syncServicePlaylist(Playlist playlist)
    {
        // Hands a newly loaded playlist to the service while keeping the service's current track.
        // If the service plays a list that matches neither the old nor the new one, it is left
        // untouched. Otherwise the new list's current index is taken from the service's index, or,
        // when that index no longer points at the playing item, from looking the item up in the
        // new list by identity and then by uri.
        if ((audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.reset();

                if (!servicePlaylist.matches(currentPlaylist))
                {
                    if (!servicePlaylist.isSameAs(playlist))
                    {
                        // The service plays a different playlist, so it keeps it and is not given
                        // the new one.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when it is set and its item is the one
                    // actually playing; otherwise the playing item is looked up in the new list.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);

                            if (index == -1)
                            {
                                // An equal item is not found, so the uri is used. Example: if the
                                // playing track's uri sits at index 5 of the new list, index
                                // becomes 5 and is set below.
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // Index -1 or any index outside the new list leaves its current index as it
                    // was.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new list records the service's state, so a later saveListState stores it.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    ///// Utility methods /////

    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if ((message != null) && (message.length() > 0))
        {
            // Reuse a single toast object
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
     * -1 means "take the text colour of the toolbar theme"; any other value is used as the active
     * colour. The inactive colour is derived from the active one through the theme, or stays equal
     * to it when the theme attribute is missing, and the controls are then recoloured. The shuffle
     * and repeat indicators get the inactive colour here; updateIndicators can later switch one to
     * active.
     */
    private void updateControlColors(int color)
    {
        if (color == -1)
        {
            // When the theme attribute resolves to 0, activeColor keeps its previous value.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            this.activeColor = color;
        }

        inactiveColor = this.activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null)
        {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null)
        {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);

        if (title != null)
        {
            title.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null)
        {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);

        if (next != null)
        {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);

        if (totalTime != null)
        {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid row and a non-live item,
     * then hands the item, the playlist folder and the RingtoneManager type to SetRingtoneService;
     * each failure shows its own long toast instead.
     */
    private void setAsSound(int index, int type)
    {
        // Is external storage available?
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (currentPlaylist != null)
            {
                AudioItem item;

                if (currentPlaylist.isValidIndex(index))
                {
                    item = currentPlaylist.getItem(index);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    // A live stream cannot be stored as a sound file, so it is refused with the
                    // sound type named in the message.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Only ringtones need a phone radio; notification and alarm sounds are
                        // still set on such devices.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily finds the total-time label; a missing label is skipped quietly.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves our current index, then, if the row exists in the adapter and the service is known,
     * hands the playlist to the service and sends its play action with the index. An out-of-range
     * index makes adapter.getItem return null and nothing is sent, although the playlist index was
     * already set.
     */
    private void playTrack(int index)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if ((((adapter != null) ? adapter.getItem(index) : null) != null) && (audioService != null))
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
            startService(intent);

            // updateSeekBar reloads the title only while titleView is null, so clearing it makes
            // the next update show the new track's title.
            titleView = null;

            // Not yet bound: the play intent is reused to bind, and onServiceConnected refreshes
            // the seek bar; startRequested stops onStart from binding a second time.
            if (!serviceBound)
            {
                startRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws, and every
     * caller in this class passes one of the three handled types.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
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

    private void updateTitle(String text)
    {
        // Stored even if the view is missing, so the text survives in the instance state.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void expandPlaylist()
    {
        // Builds an empty playlist with the folder path and the stored shuffle and repeat modes,
        // places it in the playlist manager's static holder, and then sends EXPAND with the four
        // resource array ids and the save file name. The answer arrives as PLAYLIST_EXPANDED or
        // ERROR in PlaylistManagerReceiver, and the refresh spinner started here runs until then.
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio292528_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio292528/playlist_775021_703316_292528";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The playlist is placed in the holder before startService sends the EXPAND request.
        Audio292528_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio292528_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio292528_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio292528_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio292528_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", Audio292528.PLAYLIST_FILENAME);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    ///// Initialize the playlist view /////

    private void initPlaylist()
    {
        // Creates the adapter the first time and later only swaps its playlist, so the
        // RecyclerView keeps its adapter across reloads; the saved scroll position and any pending
        // refresh are applied afterwards, and the row cache states are recomputed.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio292528));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            // Restore the list position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                // Read from the per-activity preferences written by saveListState; 0 scrolls to
                // the top when nothing was saved.
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && (currentPlaylist != null) && (audioService != null))
            {
                boolean matches = currentPlaylist.isSameAs(audioService.getPlaylist());

                // Starts from track 0 when the service is stopped, or when it is paused on a
                // different playlist; a paused service on this same list, or one that is playing,
                // is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                {
                    playTrack(0);
                }

                refreshPending = false;
            }

            // The new playlist's rows get their cache states
            startCacheStatusTask();
        }
    }

    /**
     * A stored name wins, and OFF is the default when none is stored; valueOf throws on a stored
     * name that is not a RepeatMode constant. The fallback to the playlist or service mode is used
     * only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences(PLAYLIST_SETTINGS_FILENAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(PLAYLIST_TYPE_REPEAT, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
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

    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode playOrder = null;

        SharedPreferences settings = getSharedPreferences(PLAYLIST_SETTINGS_FILENAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            // Stored as ShuffleMode.name() by setShuffleMode; valueOf throws for an unknown name, so
            // constants must keep their names. Defaults to SEQUENTIAL when nothing is stored.
            playOrder = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_TYPE_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Reached only when getSharedPreferences returned null; the playlist's mode comes first,
        // then the service's, then SEQUENTIAL.
        if (playOrder == null)
        {
            if (currentPlaylist != null)
            {
                playOrder = currentPlaylist.shuffleMode;
            }
            else if (audioService != null)
            {
                playOrder = audioService.getShuffleMode();
            }
            else
            {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, such as an empty list, and is stored as 0 so
            // initPlaylist scrolls to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (currentPlaylist != null)
                    {
                        if (currentPlaylist.playerState != null)
                        {
                            editor.putString("playerState", currentPlaylist.playerState.name());
                        }
                        // The current index is stored even when it is -1.
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True when the service holds a playlist that isSameAs ours, whether or not it is playing;
        // most UI updates and all service broadcasts are filtered through this.
        return (audioService != null) && (currentPlaylist != null) && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime grant for system settings, so writing counts as
        // allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking()
    {
        // Stops the timer and forces the time visible, so it is not left hidden mid-blink.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony, so the ringtone entry is hidden
        // only on a device that reports PHONE_TYPE_NONE.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            // Replaces the refresh item with a spinner layout while the playlist expands.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            // Start once the menu item exists
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            // Restores the refresh icon and also drops any deferred start, so a later menu build
            // shows no spinner.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on every call because onStop clears the field. It is enabled
     * only while the service holds this screen's playlist; then, if there is a track, it takes its
     * range from the duration, shows position and total time, starts the one-second updater while
     * playing, and attaches a new change listener.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only after something cleared
                    // titleView, such as playTrack or onStop.
                    if (titleView == null)
                    {
                        updateTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Are we playing?
                    if (audioService.isPlaying())
                    {
                        // Update after 1 second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());

                // Syncs the play and pause buttons with the service each time the seek bar is set
                // up.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Another playlist or no service: the seek bar is disabled so dragging cannot seek
                // a track from another list.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts our playlist in the manager's holder and asks it to write PLAYLIST_FILENAME; the
     * PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.action.SAVE", null, this,
            Audio292528_PlaylistManager.class);

        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", Audio292528.PLAYLIST_FILENAME);
        Audio292528_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    // Update the shuffle/repeat indicators
    private void updateIndicators()
    {
        // Reads the persisted modes rather than the playlist fields, so the indicators show the
        // stored defaults.
        updateShuffleIndicator(getPlayOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    ///// Handlers for the seek bar /////

    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
    {
        /**
         * Reacts only to user drags, so setProgress calls from the updater and the broadcasts do
         * not seek. The service seeks only when it holds our playlist, but the time label follows
         * the thumb either way.
         */
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
            // Only if the user caused the progress change
            if (fromUser && (audioService != null))
            {
                if (isPlayingCurrentPlaylist())
                {
                    audioService.seekTo(progress);
                }

                // Update the current time to equal media position
                setCurrentTimeText(TimeFormatter.format(progress));
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar bar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar bar)
        {
        }
    }

    ///// Interface methods /////

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position >= 0)
        {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The menu group id carries the action and the item id carries the row position;
        // onContextItemSelected reads both back. The info entry needs a real item, and the
        // ringtone entry also needs telephony.
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position))
        {
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio292528_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether the parent screen is reachable under the "material"
        // style.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            // Back from the system write-settings screen opened with request code 50: if access is
            // now granted, the stored request moves on to the storage permission step; otherwise
            // it is dropped.
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (permissionItemIndex != -1))
                {
                    requestStoragePermission(permissionRequestCode, permissionItemIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands our playlist to the service and plays its current index, or index 0 when
            // there is no playlist; unlike playTrack, it does not bind when the service is not yet
            // known.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX",
                        (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // If the service is on our list, the service skips back. Otherwise only the list's
                // own current index moves and the rows are redrawn, with no playback.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (currentPlaylist != null)
                {
                    currentPlaylist.previous();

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
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (currentPlaylist != null)
                {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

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
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the stored mode, with a
                // toast for the new state.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles the stored mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (getRepeatMode())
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // An item id of -1 carries no row, so the base class handles it.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
        // Sound entries first ensure write-settings access, then storage permission, before
        // setAsSound runs; a disabled feature leaves the selection consumed but does nothing.
        case 1:
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(PERMISSION_RINGTONE, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_RINGTONE, itemId);
                }
            }

            break;

        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(PERMISSION_NOTIFICATION, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_NOTIFICATION, itemId);
                }
            }

            break;

        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(PERMISSION_ALARM, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_ALARM, itemId);
                }
            }

            break;

        // Shares a plain-text description of the row; with no item or playlist a toast is shown
        // and nothing is sent.
        case 4:
            if (shareEnabled)
            {
                Intent intent;

                if (currentPlaylist != null)
                {
                    AudioItem selectedItem = currentPlaylist.getItem(itemId);

                    if (selectedItem != null)
                    {
                        String text = buildTrackText(selectedItem);
                        String shareText = (text.length() == 0)
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appId))
                            : text;

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    intent = null;
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
            }

            break;

        // Stores the row as pendingItem and shows the loading dialog, whose onPrepareDialog starts
        // the fetch.
        case 6:
            if (currentPlaylist != null)
            {
                AudioItem selectedItem = currentPlaylist.getItem(itemId);

                if (selectedItem != null)
                {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(DIALOG_LOADING);
                }
            }

            break;

        // Downloads the row with the last argument true and autoplay true in the fallback intent;
        // live streams and items that are not downloadable are skipped. Without a bound cache
        // service, the same request is sent to AudioCacheService as a DOWNLOAD intent.
        case 11:
            if (currentPlaylist != null)
            {
                AudioItem selectedItem = currentPlaylist.getItem(itemId);

                if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                {
                    if (cacheService != null)
                    {
                        cacheService.download(selectedItem.uri, false, true);
                    }
                    else
                    {
                        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                        startService(intent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            break;

        // Same as group 11 but with the last argument false and autoplay false.
        case 12:
            if (currentPlaylist != null)
            {
                AudioItem selectedItem = currentPlaylist.getItem(itemId);

                if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                {
                    if (cacheService != null)
                    {
                        cacheService.download(selectedItem.uri, false, false);
                    }
                    else
                    {
                        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }

            break;

        // Cancelling needs the bound service; without it nothing happens.
        case 13:
            if ((currentPlaylist != null) && (cacheService != null))
            {
                AudioItem selectedItem = currentPlaylist.getItem(itemId);

                if (selectedItem != null)
                {
                    cacheService.cancelDownload(selectedItem.uri);
                }
            }

            break;

        case 14:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            break;

        case 15:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            break;

        // Pause, and stop in group 17, act only when the row is the current track of our list
        // inside the service.
        case 16:
            if ((audioService != null) && (currentPlaylist != null)
                && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

            break;

        case 17:
            if ((audioService != null) && (currentPlaylist != null)
                && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
            {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            break;

        // Restarts the row: if it is the track playing from our list, the service seeks to 0 and
        // the stored cache progress is zeroed; for any other row only the stored progress is
        // zeroed, which needs the cache service. Rows are redrawn when something changed.
        case 18:
            if ((audioService != null) && (currentPlaylist != null))
            {
                boolean changed;

                if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (cacheService != null)
                    {
                        cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                    }

                    changed = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                    changed = true;
                }
                else
                {
                    changed = false;
                }

                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;

        case 19:
            if (currentPlaylist != null)
            {
                AudioItem selectedItem = currentPlaylist.getItem(itemId);

                if (selectedItem != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.deleteCachedFile(selectedItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                    }
                }
            }

            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Every listed group reports the selection as handled, even when its guards did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen: inflates the music controls, wires the buttons, sets up the list,
        // restores dialog and menu state from the bundle, then either loads, expands or directly
        // builds the playlist depending on whether the playlist manager is already busy.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio292528_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id from its own XML instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);

        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appId is resolved once, on the first create of this instance.
        if (appId == -1)
        {
            appId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a fetch was pending or the dialog was open; both
            // cases load the playlist with max age 0 below.
            restoringTrackInfo = (pendingItem != null) ? true : showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                updateTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        refreshPending = false;

        // The manager is idle: an expandable playlist is loaded from its saved file, and a plain
        // one is built from the resource arrays and shown at once.
        if (!Audio292528_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292528_track_types,
                R.array.Audio292528_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed while track info is showing or being
                // restored.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio292528/playlist_775021_703316_292528";

                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio292528_track_files,
                    R.array.Audio292528_track_titles,
                    R.array.Audio292528_track_descriptions,
                    R.array.Audio292528_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();

                currentPlaylist = resourceBuilder.build();
                initPlaylist();
            }
        }
        else
        {
            // The manager is busy and its broadcast will deliver the playlist; the flags are only
            // computed on a fresh start, since a restore already carries them in the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio292528_track_types,
                    R.array.Audio292528_track_files);
            }

            if (Audio292528_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 takes the initial control colours from the toolbar theme; onToolbarSwatchReady
        // recolours them later.
        updateControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        // The dialog view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                        // The next track's info gets a fresh dialog.
                        removeDialog(DIALOG_TRACK_INFO);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                        removeDialog(DIALOG_TRACK_INFO);
                    }
                })
                .create();

            break;

        case DIALOG_LOADING:
            // Indeterminate spinner; onPrepareDialog starts the actual fetch each time the dialog
            // is shown.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    // Stop the running metadata task
                    if (metadataTask != null)
                    {
                        // Cancelling the spinner cancels the fetch and drops pendingItem, so a
                        // late result is not expected; with no task running, the dialog is
                        // dismissed by the cancel but not removed.
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_LOADING);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareActionEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner deferred by
        // startRefreshProgress is started now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument variant with the inflater and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops a running fetch so its callback does not post into a destroyed screen.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        if (blinker != null)
        {
            blinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
        // Only shows the "no current track" toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

            break;

        // The list position is saved before expanding, so initPlaylist scrolls back to it when the
        // new list arrives.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;

            break;

        // The repeat entries count as handled only when a playlist exists; otherwise the base
        // class gets them.
        case R.id.repeat_mode_all:
            if (currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else
            {
                handled = false;
            }

            break;

        case R.id.repeat_mode_off:
            if (currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else
            {
                handled = false;
            }

            break;

        case R.id.repeat_mode_single:
            if (currentPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else
            {
                handled = false;
            }

            break;

        case R.id.share:
            String text = "";

            // With a track in the service, the text is its now-playing line, unless that line is
            // the no_track placeholder, plus the uri for remote items; without one, the text comes
            // from our list's current item. An empty result falls back to listening_to with the
            // app name.
            if ((audioService != null) && audioService.hasTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();

                if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if ((currentItem != null) && currentItem.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }

                    text = text + currentItem.uri;
                }
            }
            else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
            {
                text = buildTrackText(currentPlaylist.getCurrentItem());
            }

            String shareText = (text.length() == 0)
                ? getString(R.string.listening_to, AppInfo.getAppName(this, appId))
                : text;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;

            break;

        // The shuffle entries set the mode but report unhandled, so super.onOptionsItemSelected is
        // consulted afterwards.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;

            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;

            break;

        case R.id.stop:
            // The stop entry counts as handled even when no service is known.
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            handled = true;

            break;

        default:
            handled = false;

            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position and current track are saved on every pause, which initPlaylist reads
        // back later.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills the track-info view on each show: title, or a placeholder for an empty title, then
        // artist, album, year, stream and description sections, each hidden together with its
        // heading and rule when its text is empty.
        if (id == DIALOG_TRACK_INFO)
        {
            if (this.showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    if ((trackTitle != null) && (trackTitle.length() > 0))
                    {
                        titleText.setText(trackTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackArtist != null) && (trackArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackAlbum != null) && (trackAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackDescription != null) && (trackDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog is laid out; scrolling
                            // earlier would be clamped to a zero-height view.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_LOADING)
        {
            // Starts the fetch that ends in showTrackInfo. Live streams use MetadataFetchTask
            // unless the uri equals lastBadHtml, in which case empty stream info is shown at once.
            // Other items use AssetInfoTask on the asset file or StreamMetadataTask on the uri.
            final AudioItem item = this.pendingItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        this.pendingItem = item;

                        MetadataFetchTask task = new MetadataFetchTask(new Audio292528_StreamInfoListener(this, item));
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    this.pendingItem = item;

                    TrackInfoCallback listener = new Audio292528_TrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;

                        try
                        {
                            String file = item.uri;
                            String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                            // The asset path joins the playlist folder and the uri with "/", for
                            // example folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                            // empty folder leaves just "a.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + file : file;

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            // The asset cannot be opened: task and pending item are cleared, and a
                            // fallback Runnable is posted to show what is known about the item.
                            e.printStackTrace();

                            metadataTask = null;
                            this.pendingItem = null;

                            if (handler != null)
                            {
                                // Show what is known about the item
                                handler.post(new Audio292528_TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // Nothing to load: the dialog goes, with a toast
                handler.post(new Audio292528_TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                // Checks the submenu entry that matches the stored shuffle and repeat modes each
                // time the menu is shown.
                MenuItem checkedItem = subMenu.findItem((getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                int checkedId;

                switch (getRepeatMode())
                {
                case OFF:
                    checkedId = R.id.repeat_mode_off;

                    break;

                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;

                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;

                    break;

                default:
                    checkedId = R.id.repeat_mode_off;

                    break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case PERMISSION_RINGTONE:
            // grantResults can be empty when the request was interrupted, so its length is checked
            // before reading the first entry.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case PERMISSION_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case PERMISSION_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            break;
        }

        // The pending request is cleared after every result, including codes passed to the base
        // class.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Coming back to a stopped screen with an expandable playlist: an EXPANDED status expands
        // again, and a SAVED status loads the saved file if it is at most 24 hours old.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio292528_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being kept for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the open dialog so onPrepareDialog can restore it
        // after recreation.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start from the podcast preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !startRequested)
        {
            // Binds with a START action; onServiceConnected finishes the setup.
            startRequested = true;

            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Playback broadcasts go to AudioServiceReceiver, which ignores them unless the
            // service holds our playlist.
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Results from SetRingtoneService arrive here.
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
            // Answers to LOAD, EXPAND and SAVE requests from the playlist manager.
            IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Bind the cache service, which keeps each track's cache state. The flag is set before
        // binding, as startRequested is for the player; onStop clears it after unbinding.
        if (!cacheBound)
        {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null)
        {
            // Status changes, finished downloads and deletions from the cache service redraw the
            // rows.
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Syncs the seek bar with a service that was already bound before this start.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio292528_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds only when the connection completed; startRequested is reset so the next onStart
        // binds again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            startRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // Unregister the cache receiver and unbind the cache service
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cache connection is unbound and cacheService dropped, so context-menu actions switch
        // to the Intent fallbacks.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // The views are forgotten so the lazy lookups run again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means no background swatch; the foreground colour is applied either way, and -1 there
        // means the toolbar theme colour.
        if (backgroundColor != -1)
        {
            swatchColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(swatchColor);
            }
        }

        updateControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The base class calls this to install the screen layout.
        setContentView(R.layout.audio_main);
    }

    ///// Broadcast receivers /////

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both install the manager's playlist with the stored shuffle and
         * repeat modes, sync it into the service, rebuild the list and the indicators, and hand it
         * to the service again when updateService allows; LOADED also saves it and refreshes the
         * seek bar, and EXPANDED stops the spinner. NOT_LOADED starts an expansion, and ERROR with
         * ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();

            if ("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before currentPlaylist is replaced: the service is updated only if it
                // exists and either has no playlist or holds the old one.
                if ((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(currentPlaylist)))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist playlist = Audio292528_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = playOrder;

                    syncServicePlaylist(currentPlaylist);
                    initPlaylist();
                    updateIndicators();
                    savePlaylist();

                    if (updateService)
                    {
                        // updateService being true implies audioService is not null, so the call
                        // is covered by the check above.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service on the new list gets the blinking time right away.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                expandPlaylist();
            }
            else if ("com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                if ((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(currentPlaylist)))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist playlist = Audio292528_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = playOrder;

                    syncServicePlaylist(currentPlaylist);
                    initPlaylist();
                    updateIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if (!"com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.jalrizo.bngjtdgjjdnme.Audio292528.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be a PlaylistStatus constant name; valueOf throws on any
                // other string.
                String status = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();

                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Any cache change redraws all rows, since the broadcast is not tied to a row here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed: the rows show it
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to service broadcasts only while the service holds our playlist, so playback of
         * another list does not disturb this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react to our own playlist
            if (isPlayingCurrentPlaylist())
            {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold an AudioService.PlaybackState constant name; an
                    // unknown or null name is ignored.
                    AudioService.PlaybackState playbackState;
                    try
                    {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    }
                    catch (RuntimeException e)
                    {
                        return;
                    }
                    // Preparing shows the new title and resets the progress; Stopped resets the
                    // progress and blanks a real title; Playing resyncs the seek bar; Paused
                    // starts the blinking time. All four then redraw the rows and recompute their
                    // cache states.
                    switch (playbackState)
                    {
                    case Preparing:
                        if (audioService != null)
                        {
                            updateTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A title other than the no_track placeholder is blanked on stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            updateTitle("");
                        }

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

                    default:
                        break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                    // The current track's row follows the player's state
                    startCacheStatusTask();
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position extra defaults to 0 when absent.
                        int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track placeholder; real text arriving while
                    // stopped is blanked unless the current title is the placeholder.
                    if ((text != null) && (text.length() != 0))
                    {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    else
                    {
                        text = getString(R.string.no_track);
                    }

                    updateTitle(text);
                }
                else if (!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action))
                {
                    // A null error message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        updateTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Set by startCacheStatusTask before execute and read from the background thread.
         */
        Audio292528 activity;

        /**
         * Runs off the UI thread and returns whether any cache entry changed. Each item has its
         * finished flag cleared when caching is off or its file is missing, queued items are
         * downloaded when downloading is allowed, stale PLAYING or STREAMING marks on other rows
         * become STOPPED, and the item the service is playing is marked STREAMING, PLAYING or
         * PAUSED. Without a playback service only the finished flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            // Read once, since onStop may clear the field while this runs
            AudioCacheService cache = activity.cacheService;
            AudioService audioService = activity.audioService;

            if ((activity.currentPlaylist != null) && (cache != null))
            {
                // Read once per run, so a setting that changes mid-run applies from the next run.
                boolean cachingEnabled = NetworkUtils.isCacheEnabled();
                boolean downloadingAllowed = NetworkUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    boolean playingThisList = activity.currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as
                    // playingItem, and the playingThisList check below keeps every row from being
                    // marked as playing.
                    AudioItem playingItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;

                    // The cancellation check on each item lets a replacement task or onStop end
                    // this pass early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isPlayingItem = AudioItem.areSame(item, playingItem);

                            if (cache.contains(uri))
                            {
                                CacheItem cacheItem = cache.getItem(uri);

                                // A finished entry is reset when caching is disabled or its file
                                // is no longer on disk.
                                if (cacheItem.finished && !(cachingEnabled && isCachedFile(cache, uri)))
                                {
                                    cache.setFinished(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                if (downloadingAllowed && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cache.download(item.uri, false, false);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                    && (!playingThisList || !isPlayingItem))
                                {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing row is marked STREAMING or PLAYING depending on the
                            // service, or PAUSED; a stopped service leaves its mark unchanged.
                            if (playingThisList && isPlayingItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.currentPlaylist.size();
                    changed = false;

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (cache.contains(uri) && cache.getItem(uri).finished
                                && !(cachingEnabled && isCachedFile(cache, uri)))
                            {
                                cache.setFinished(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.currentPlaylist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }

                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; the rows are redrawn only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
