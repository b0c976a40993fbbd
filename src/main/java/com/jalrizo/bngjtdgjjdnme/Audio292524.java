/*
 * Runs a playlist screen that builds or loads a track list, shows it in a RecyclerView and drives
 * playback in AudioService. Play, pause, stop, previous and next go to the service as intents,
 * while state comes back through a bound service object and broadcast receivers that update the
 * seek bar, title and buttons. A second bound service, AudioCacheService, keeps each track's cache
 * state, and CacheRefreshTask reconciles it in the background. Context-menu actions, such as
 * setting a track as ringtone, share one pending request kept across the write-settings and
 * storage-permission steps. onStart binds the services and registers the receivers, and onStop
 * undoes both, so that pairing must stay balanced.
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

public class Audio292524 extends AndromoActivity
                    implements View.OnClickListener,
                               PlaylistAdapter.ItemClickListener,
                               PlaylistAdapter.ContextMenuListener
{
    /**
     * Application title resource used by the share fallback text. -1 means not yet resolved, and
     * onCreate looks it up through AppInfo.getAppNameResId only in that case.
     */
    int appTitleRes = -1;

    /**
     * Menu group of a pending sound request (1 ringtone, 2 notification, 3 alarm), kept while
     * permission dialogs and the settings screen are up. -1 means nothing is pending. Every path
     * that completes or abandons a request puts both this and pendingTrackIndex back to -1, and
     * onActivityResult resumes only when both differ from -1.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position of the track the pending sound request applies to.
     * onRequestPermissionsResult passes it to setTrackSound, so it must still hold the position
     * chosen from the context menu.
     */
    private int pendingTrackIndex = -1;

    /**
     * Replaced in each onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Tint for controls and for indicators that are on. Both colors start as the same
     * semi-transparent white and are replaced by applyToolbarTheme, which onCreate and
     * onToolbarSwatchReady call.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for indicators that are off, such as shuffle in SEQUENTIAL mode or repeat OFF.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Receivers are non-null only between registration in onStart and unregistration in onStop.
     * onStart registers one only while its field is null, which keeps a receiver from being
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Set when playerConnection reports the service connected, and cleared on disconnect or after
     * unbinding in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second onStart or playTrackAt does not bind again
     * while a bind is still pending. onStop clears it together with serviceBound.
     */
    private boolean serviceStarted = false;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the live view,
     * onCreate restores it, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold what the track-info dialog shows. showTrackInfoDialog fills
     * them, onPrepareDialog copies them into the view, and the instance-state bundle carries them
     * across recreation so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. The context menu sets it before showing the progress
     * dialog, and onPrepareDialog reads it to start the lookup; if it is null there, an error
     * toast is posted instead.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info lookup. Cancelling the progress dialog cancels it, onDestroy cancels it, and
     * clearTrackInfoTask or showTrackInfoDialog drops it once the result is in.
     */
    TrackInfoTask trackInfoAsyncTask;
    /**
     * Stream address compared by isDifferentFromLastBad; when a live stream's uri equals it,
     * onPrepareDialog skips the network lookup and shows empty info. Marked volatile and carried
     * through the bundle under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The four menu flags and shareActionEnabled are all true here. Each flag gates both adding
     * its context-menu entry and acting on it in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The activity's playlist. It is replaced by the service's instance when onServiceConnected
     * finds the two isSameAs, and by the manager's current playlist when a load or expand
     * broadcast arrives. The adapter is pointed at each new instance.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. When true, the playlist
     * goes through the manager service (load, expand, save); when false, onCreate builds it
     * locally from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
     * it. onCreate sets it to false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set while the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu keeps it.
     * startRefreshAnimation and stopRefreshAnimation attach and remove the spinner on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner requested before refreshMenuItem existed. onCreateOptionsMenu starts the
     * spinner when it is set, and it survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. Set when the playlist is expandable, and
     * saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. Set by showTrackInfoDialog and cleared by its OK
     * button or cancel, and onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Looked up again on every setupSeekBar call and set to null in onStop, so it always points
     * into the current layout.
     */
    private SeekBar seekBar;
    /**
     * Views found lazily on first use; titleView is cleared in onStop and in playTrackAt so
     * setupSeekBar writes the now-playing title again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Service object taken from the binder's serviceRef. Methods such as getPosition and
     * setPlaylist are called on it directly, while commands that play or stop go through
     * startService with its action strings.
     */
    private AudioService audioService;
    private CacheBinding cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * Set before bindService in onStart and cleared after unbinding in onStop, so the cache
     * service is bound at most once per start.
     */
    private boolean cacheBound;
    /**
     * At most one refresh task is kept: startCacheRefreshTask cancels the previous one before
     * starting a new one, and onStop cancels it.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Runs the CacheRefreshTask over the playlist, replacing one that is still running.
     */
    private void startCacheRefreshTask()
    {
        // Both the playlist and the cache service must exist. The cache connection and
        // refreshPlaylistView each call this method, so the pass runs once whichever of the two
        // arrives last.
        if (playlist == null || audioCacheService == null)
            return;
        // cancel(true) stops the older pass; its loop checks isCancelled between tracks, and its
        // onPostExecute skips the row refresh once cancelled.
        if (cacheRefreshTask != null)
            cacheRefreshTask.cancel(true);
        cacheRefreshTask = new CacheRefreshTask();
        // The task reads the playlist and both services through this field, so it must be set
        // before execute.
        cacheRefreshTask.activity = this;
        cacheRefreshTask.execute();
    }
    /**
     * Inflated in onCreateDialog for the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTitleText. It is saved and restored, and the stopped-state handlers
     * compare it with the no_track string.
     */
    private String statusText;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible, so the time blinks
     * while playback is paused. Because blinkVisible starts false, the first tick hides the label.
     * Paused states start the timer; Preparing, Playing and Stopped stop it and force the label
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private static boolean firstLaunch = true;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Shared helper, static so one instance serves every instance of this screen;
     * isParentReachable asks it about "material".
     */
    private static AndromoActivity.ActivityHelper materialChecker = new AndromoActivity.ActivityHelper();

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // The binder carries a reference to the running service, so later calls on
            // audioService are direct method calls.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            setupSeekBar();
            // When binding to a service that is already paused, no state broadcast will arrive for
            // that pause, so the blink starts here.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                // Case 1: the service has no tracks, so it takes this screen's playlist with start
                // index 0 and without autoplay. Case 2: both hold the same playlist, so the
                // activity adopts the service's instance and its current index and order. Any
                // other playlist in the service is left alone.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    // setAutoPlay(false) keeps the hand-over from starting playback on its
                    // own.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(svcPlaylist))
                {
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter still holds the old instance; pointing it at the service's list
                    // makes the rows follow the service's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }

                if (needsPlaylistRefresh)
                {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }

            // The indicators follow the modes stored in preferences, which are read fresh each
            // time.
            updateShuffleIndicator(readPlayMode());
            updateRepeatIndicator(readRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Queues loading of this screen's cache file before the first refresh pass reads cache
            // entries.
            audioCacheService.queueLoad("Audio292524_cache.dat");
            startCacheRefreshTask();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            // cacheBound stays true here, so onStop still calls unbindService for this connection.
            audioCacheService = null;
            cacheBinding = null;
        }
    };

    /**
     * Refreshes the seek bar and time label, then reposts itself every 1000 ms while the service
     * reports playing. Once playback pauses or stops, the next run posts nothing more, so the
     * ticking ends without being cancelled. setupSeekBar starts the first run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // getPosition returns -1 when no position is known. In that case the
                    // bar gets -1 and the label shows 0:00.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for sharing. A title with extras gives "title (artist, album,
     * year)" with only the parts present, e.g. title "Song", artist "Band", year "1999" gives
     * "Song (Band, 1999)". A remote item then gets its uri appended after a space. Without a title
     * only the uri is used, with no brackets, and with neither the resource is formatted with an
     * empty string.
     */
    private String buildTrackDescription(final AudioItem currentItem)
    {
        String currentTrack = "";
        if (currentItem != null)
        {
            String itemName = currentItem.title;
            if (itemName == null || itemName.length() <= 0)
            {
                String altItemName = currentItem.uri;
                if (altItemName != null && altItemName.length() > 0)
                    currentTrack = currentItem.uri;
            }
            else
            {
                currentTrack = itemName;

                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Brackets are added only when at least one of artist, album or year is non-empty,
                // so "Song" with no extras stays as "Song".
                if (hasArtist || hasAlbum || hasYear)
                {
                    currentTrack += " (";
                    if (hasArtist)
                    {
                        currentTrack += artist;
                        if (hasAlbum)
                            currentTrack += ", " + album;
                        if (hasYear)
                            currentTrack += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        currentTrack += album;
                        if (hasYear)
                            currentTrack += ", " + year;
                    }
                    else if (hasYear)
                        currentTrack += year;
                    currentTrack += ")";
                }

                // The uri is added only when isRemote is true and only in the titled branch; the
                // untitled branch already shows the uri alone.
                if (currentItem.isRemote())
                {
                    if (currentTrack.length() > 0)
                        currentTrack += " ";
                    currentTrack += currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, currentTrack);
    }

    /**
     * The request type and position are stored first because the permission answer arrives later
     * in onRequestPermissionsResult, which reads them back. The request code passed to
     * requestPermissions is the request type itself, 1, 2 or 3, so that callback can tell
     * ringtone, notification and alarm apart. With the permission already granted, the sound is
     * set at once and the pending state is cleared.
     */
    private void checkStoragePermissionAndSet(final int requestType, final int position)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the request waits for the user
            // to confirm the explanation dialog; Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String explanation = getString(R.string.file_save_permission_request);
                showConfirmDialog(explanation, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int whichButton)
                        {
                            switch (whichButton)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio292524.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                                // showConfirmDialog gives the same listener to both buttons, so
                                // any button other than OK lands here and abandons the request.
                                default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            // Codes 1, 2 and 3 are the ringtone, notification and alarm menu groups, mapped to
            // RingtoneManager types; any other code sets nothing but still clears the pending
            // state.
            switch (requestType)
            {
                case 1:
                setTrackSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
                case 2:
                setTrackSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
                case 3:
                setTrackSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing the age
     * limit in milliseconds. onCreate passes 24 * 60 * 60 * 1000 = 86,400,000 (one day), or 0 when
     * track info was pending. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter triggers expandPlaylist.
     */
    private void requestPlaylistLoad(final long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent(
                        "com.jalrizo.bngjtdgjjdnme.Audio292524.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio292524_PlaylistManager.class);
        loadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292524_playlist.json");
        loadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Ends the track info lookup: the task is done. (The track info callback and fallback call it
     * as the dialog's progress ends.)
     */
    void clearTrackInfoTask()
    {
        trackInfoAsyncTask = null;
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
        gettingTrackInfo = null;
    }

    /**
     * Receives a lookup result from the listener objects or from onPrepareDialog. The task and
     * pending item are cleared at once; the dialog work is posted to the handler so it runs on the
     * main thread's queue after the current callback returns. The progress dialog is removed
     * before the info dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem itemState, final StreamInfo trackResult)
    {
        trackInfoAsyncTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            final Runnable runnableRemoveDialog = new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(MSG_DIALOG_GETTING_TRACK_INFO);
                    // StreamInfo.empty() is compared by reference. Only that exact instance, or
                    // null, takes the fallback of the item's title and description with the other
                    // fields blank.
                    if (trackResult == null || trackResult == StreamInfo.empty())
                    {
                        trackInfoTitle = itemState.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = itemState.description;
                    }
                    else
                    {
                        // When a song title came back, the dialog title shows the item title, a
                        // blank line, then the song title; otherwise just the item title.
                        String lineEnding = System.getProperty ("line.separator");
                        if (trackResult.getSongTitle().length() > 0)
                            trackInfoTitle = itemState.title + lineEnding + lineEnding + trackResult.getSongTitle();
                        else
                            trackInfoTitle = itemState.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        String onlineStatus;
                        // An online value of 0 reads as offline; any other value reads as online.
                        if (trackResult.online != 0)
                            onlineStatus = getString(R.string.metadata_status_online);
                        else
                            onlineStatus = getString(R.string.metadata_status_offline);
                        // The statistics text has five lines: online status, current and unique
                        // listeners, peak, maximum and bitrate, each formatted by its string
                        // resource and joined with the platform line separator.
                        trackInfoShoutcast = onlineStatus + lineEnding +
                                getString(
                                        R.string.metadata_current_listeners,
                                        trackResult.currentListeners, trackResult.uniqueListeners) + lineEnding +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        trackResult.peakListeners) + lineEnding +
                                getString(
                                        R.string.metadata_max_listeners,
                                        trackResult.maxListeners) + lineEnding +
                                getString(
                                        R.string.metadata_bitrate,
                                        trackResult.bitrate);
                        trackInfoDescription = itemState.description;
                    }
                    // A fresh result always opens at the top, unlike a restored dialog, which
                    // scrolls back to the saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(MSG_DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(itemState.uri);
                }
            };
            handler.post(runnableRemoveDialog);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other value
     * also reset the drawable to the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode playOrder)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (playOrder)
            {
                case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

                case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
                default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The mode is applied to the activity's playlist and to the service's playlist. After the
     * activity's list is shuffled, the service's list is shuffled only if its order differs, so
     * when both fields share one instance it is not shuffled a second time. With no local
     * playlist, the service's list is always shuffled. The choice is committed to preferences
     * synchronously, and a toast appears only for a non-empty message, which the options-menu
     * paths do not pass.
     */
    private void setShuffleMode(final Playlist.ShuffleMode playOrder, final String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playOrder;
            if (playOrder == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = playOrder;
            if (playOrder == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true))
                svcPlaylist.shuffle();
        }
        updateShuffleIndicator(playOrder);
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_PLAYLIST_MODE, playOrder.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, and ALL_TRACKS the repeat icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
                case ONE_TRACK:
                repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
                case ALL_TRACKS:
                repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
                default:
                repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service is updated first, then the local playlist, the indicator and the stored
     * preference. The toast follows the same rule as in setShuffleMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share confirmListener, which tells them apart by whichButton; back or touching
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder
            .setMessage(title)
            .setPositiveButton(android.R.string.ok, confirmListener)
            .setNegativeButton(android.R.string.cancel, confirmListener)
            .setOnCancelListener(cancelListener)
            .create();
        alert.show();
    }

    /**
     * The pause button shows only while playing and while the service holds this screen's
     * playlist; exactly one of the two buttons is visible, since each gets the opposite
     * visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(((showPauseButton) ? View.GONE : View.VISIBLE));
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(((showPauseButton) ? View.VISIBLE : View.GONE));
    }

    /**
     * False for a null address; otherwise true unless it equals lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Writing system settings is granted on a system screen, not by a runtime dialog, so on OK
     * this opens the write-settings screen for this package with startActivityForResult.
     * onActivityResult then continues with the storage-permission step using the stored type and
     * position.
     */
    private void requestSettingsPermission(final int whichSetting, final int position)
    {
        pendingRequestType = whichSetting;
        pendingTrackIndex = position;
        String explanation = getString(R.string.write_settings_permission_request);
        showConfirmDialog(explanation, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialog, final int whichButton)
                {
                    switch (whichButton)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
                        startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                        default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * An argument of -1 means "take the text color of the toolbar theme"; because -1 equals
     * 0xffffffff, an opaque white argument also takes that path. The inactive color is derived
     * from the active one through the theme when a toolbar theme resolves, otherwise both are the
     * same. Shuffle and repeat get the inactive tint here; the indicator update methods retint
     * them by mode.
     */
    private void applyToolbarTheme(int argbColor)
    {
        if (argbColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            activeColor = argbColor;
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null)
            playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null)
            pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);

        // This local shadows the field of the same name, so the field's cached view is left as it
        // was.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null)
            prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null)
            nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * Needs mounted external storage and a valid playlist item. Live streams are refused, and a
     * ringtone needs telephony; notification and alarm sounds do not. The actual change is done by
     * SetRingtoneService from the item, the playlist folder and the RingtoneManager type; its
     * RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver. Each refusal is reported in a
     * long toast.
     */
    private void setTrackSound(int position, int whichSetting)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSetTypeLabel(whichSetting)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || whichSetting != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", whichSetting);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(whichSetting)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * The local current index moves even when nothing plays, so the row highlight follows. The
     * item is fetched from the adapter, and only when it and the service exist is the playlist
     * handed to the service and a play intent sent with TRACK_INDEX. Autoplay is switched off so
     * the hand-over itself does not start a track before that intent.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter iAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (iAdapter != null) ? iAdapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent audioServiceIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
            audioServiceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", position);
            startService(audioServiceIntent);

            // Clearing titleView makes the next setupSeekBar write the now-playing title again.
            titleView = null;
            // Without a binding, binding with the same intent connects the service;
            // onServiceConnected then sets up the seek bar. With a binding, the seek bar is
            // refreshed right away.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                setupSeekBar();
            }
        }
    }

    private static String getEventName()
    {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry carries the track position as its item id, so onContextItemSelected can recover
     * the track from getItemId; the group id selects the action. The info entry is added only for
     * a real item, and the ringtone entry only with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(UPDATE_TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio292524_activity_title);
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
        // Asks the shared helper whether "material" can be reached from this activity.
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings result is handled here. If writing is now allowed and the
        // request is still pending, it continues to the storage-permission step with the stored
        // type and position; if not, the request is dropped.
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    checkStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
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
    public void onClick(final View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            // Play hands the playlist to the service again and restarts from the playlist's
            // current index, or 0 with no playlist, with player type 0.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent audioServiceIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    audioServiceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    audioServiceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(audioServiceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent audioServiceIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(audioServiceIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent audioServiceIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(audioServiceIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // isPlayingCurrentPlaylist guarantees audioService is non-null here. When the
                // service plays another playlist, previous and next only move this playlist's
                // current index and redraw the rows.
                if (isPlayingCurrentPlaylist())
                {
                    Intent audioServiceIntent = new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(audioServiceIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent audioServiceIntent = new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(audioServiceIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between the two modes; the toggle reads the stored mode, not the
                // playlist's field.
                if (readPlayMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = readRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a toast at
                // each step.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The item id is the track position set in onCreateItemContextMenu; -1 marks an entry that
        // is not a track action and goes to the base class.
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case RINGTONE_MENU_GROUP:
                // Each sound entry first needs permission to write settings: with it, the storage
                // step follows; without it, the settings screen is requested. The entry counts as
                // handled even when its menu flag is off.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(RINGTONE_MENU_GROUP, index);
                    else
                        requestSettingsPermission(RINGTONE_MENU_GROUP, index);
                }
                handled = true;
                break;
                case NOTIFICATION_MENU_GROUP:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(NOTIFICATION_MENU_GROUP, index);
                    else
                        requestSettingsPermission(NOTIFICATION_MENU_GROUP, index);
                }
                handled = true;
                break;
                case ALARM_MENU_GROUP:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(ALARM_MENU_GROUP, index);
                    else
                        requestSettingsPermission(ALARM_MENU_GROUP, index);
                }
                handled = true;
                break;
                case SHARE_MENU_GROUP:
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem itemState = playlist.getItem(index);
                        if (itemState != null)
                        {
                            // Uses the track's description; the app-name fallback applies only
                            // when that text comes out empty.
                            String shareText = buildTrackDescription(itemState);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                handled = true;
                break;
                case UPDATE_TRACK_INFO_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem itemState = playlist.getItem(index);
                    if (itemState != null)
                    {
                        itemState.type.isLiveStream();
                        // The lookup starts in onPrepareDialog, which reads gettingTrackInfo, so
                        // the field must be set before showDialog.
                        gettingTrackInfo = itemState;
                        showDialog(MSG_DIALOG_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
                break;
                case START_TRACK_MENU_GROUP:
                {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;
                case PLAY_TRACK_MENU_GROUP:
                {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;
                case PAUSE_TRACK_MENU_GROUP:
                // Pause and stop act only when the service holds this screen's playlist and the
                // chosen row is its current track; other rows are ignored.
                if (audioService != null && playlist != null)
                {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(svcPlaylist))
                    {
                        if (playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseTrackIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseTrackIntent);
                        }
                    }
                }
                handled = true;
                break;
                case STOP_TRACK_MENU_GROUP:
                if (audioService != null && playlist != null)
                {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(svcPlaylist))
                    {
                        if (playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopTrackIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopTrackIntent);
                        }
                    }
                }
                handled = true;
                break;
                case SILENCE_TRACK_MENU_GROUP:
                if (audioService != null && playlist != null)
                {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // Resets the saved progress of the chosen track to 0. For the current track of
                    // the service's playlist the service also seeks to 0; the row list is redrawn
                    // only when something was reset.
                    boolean refreshList = false;
                    if (playlist.isSameAs(svcPlaylist))
                    {
                        if (playlist.isCurrentIndex(index))
                        {
                            refreshList = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                refreshList = true;
                            }
                        }
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            refreshList = true;
                        }
                    }
                    if (refreshList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                handled = true;
                break;
                case CANCEL_TRACK_MENU_GROUP:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null)
                        audioCacheService.cancelDownload(cancelItem.uri);
                }
                handled = true;
                break;
                case DELETE_FILE_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (deleteItem != null)
                    {
                        // With the cache service bound, its method is called directly; otherwise a
                        // DELETE intent carrying the uri starts the service.
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        else
                        {
                            Intent audioCacheServiceIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            audioCacheServiceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", deleteItem.uri);
                            startService(audioCacheServiceIntent);
                        }
                    }
                }
                handled = true;
                break;
                case DOWNLOAD_TRACK_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem itemState = playlist.getItem(index);
                    // Download and stream differ only in the third argument and the AUTOPLAY
                    // extra: false to download, true to stream. Both skip items that are not
                    // downloadable or are live streams.
                    if (itemState != null && itemState.isDownloadable() && !itemState.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(itemState.uri, false, false);
                        else
                        {
                            Intent audioCacheServiceIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            audioCacheServiceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", itemState.uri);
                            audioCacheServiceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
                            startService(audioCacheServiceIntent);
                        }
                    }
                }
                handled = true;
                break;
                case STREAM_TRACK_MENU_GROUP:
                if (playlist != null)
                {
                    AudioItem itemState = playlist.getItem(index);
                    if (itemState != null && itemState.isDownloadable() && !itemState.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(itemState.uri, false, true);
                        else
                        {
                            Intent audioCacheServiceIntent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            audioCacheServiceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", itemState.uri);
                            audioCacheServiceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
                            startService(audioCacheServiceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;
                default:
                handled = super.onContextItemSelected(item);
            }
        }
        else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the base creates the layout, then the controls are inflated, wired and
        // bound to the list view, then saved state is restored, and only then is the playlist
        // source chosen.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio292524_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // ViewStub.NO_ID keeps the id the inflated layout's root already has instead of
            // replacing it with one from the stub.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton aButton = (ImageButton) findViewById(R.id.prev);
        if (aButton != null)
            aButton.setOnClickListener(this);
        aButton = (ImageButton) findViewById(R.id.next);
        if (aButton != null)
            aButton.setOnClickListener(this);

        aButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (aButton != null)
        {
            aButton.setOnClickListener(this);
        }
        aButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (aButton != null)
        {
            aButton.setOnClickListener(this);
        }

        // The list view is required here; setAdapter waits until a playlist exists in
        // refreshPlaylistView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1)
            appTitleRes = AppInfo.getAppNameResId(this);

        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info was open or being fetched before recreation.
            trackInfoPending = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistRefresh = false;
        // When the manager is already loading, no new request is made: a fresh start only works
        // out the refresh flag, and a running expansion shows the spinner. Otherwise an expandable
        // playlist is requested from the manager, and a fixed one is built from the resource
        // arrays and shown at once.
        if (!Audio292524_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio292524_track_types, R.array.Audio292524_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Age limit in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000 for a normal start,
                // or 0 when track info was showing or pending.
                long maxAge = (showingTrackInfo || trackInfoPending) ? 0L: 24 * 60 * 60 * 1000L;
                requestPlaylistLoad(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio292524/playlist_775021_703316_292524";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio292524_track_files, R.array.Audio292524_track_titles, R.array.Audio292524_track_descriptions, R.array.Audio292524_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = readPlayMode();
                trackExpander.repeatMode = readRepeatMode();
                trackExpander.className = getClass().getName();
                // The built playlist takes the stored shuffle and repeat modes, so it starts in
                // the user's last choice.
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio292524_track_types, R.array.Audio292524_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio292524_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The current rotation is remembered in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();

        // -1 takes colors from the toolbar theme; onToolbarSwatchReady may replace them later with
        // swatch colors.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int messageId)
    {
        Dialog progressDialog = null;
        switch (messageId)
        {
            // The info dialog is created empty here; onPrepareDialog fills its text each time it
            // is shown. OK and cancel both clear showingTrackInfo and remove the dialog.
            case MSG_DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog trackInfoDialog = builder
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int whichButton)
                        {
                            showingTrackInfo = false;
                            // The next track's info gets a fresh dialog.
                            removeDialog(MSG_DIALOG_TRACK_INFO);
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                        removeDialog(MSG_DIALOG_TRACK_INFO);
                    }
                })
                .create();
            progressDialog = trackInfoDialog;
            break;
            case MSG_DIALOG_GETTING_TRACK_INFO:
            // Indeterminate progress while info is fetched. Cancelling stops the lookup and
            // removes the dialog only when a task is running.
            progressDialog = new ProgressDialog(this);
            ((ProgressDialog)progressDialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)progressDialog).setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoAsyncTask != null)
                        {
                            trackInfoAsyncTask.cancel(true);
                            trackInfoAsyncTask = null;
                            gettingTrackInfo = null;
                            removeDialog(MSG_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            break;
            default:
            progressDialog = super.onCreateDialog(messageId);
        }
        return progressDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is always shown in the toolbar with its icon.
        if (shareActionEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only for expandable playlists. Its item is stored so the
        // spinner can be attached, and a spinner requested earlier is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The running lookup is cancelled, and the service reference is dropped; the saved bundle
        // was written earlier and still holds gettingTrackInfo.
        if (trackInfoAsyncTask != null)
        {
            trackInfoAsyncTask.cancel(true);
            trackInfoAsyncTask = null;
        }
        gettingTrackInfo = null;

        if (audioService != null)
            audioService = null;

        if (blinkTimer != null)
            blinkTimer.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Refresh keeps the list position, then expands the playlist again through the
            // manager.
            case R.id.refresh:
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
            case R.id.goto_current_track:
            {
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.share:
            {
                // Share prefers the service's now-playing text, unless it is the no_track
                // placeholder, and adds the uri of a remote item. With no track in the service it
                // uses the playlist's current item; with nothing found it falls back to the app
                // name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String itemName = audioService.getNowPlayingText();
                    if (itemName != null && itemName.length() > 0 &&
                            !itemName.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, itemName);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        shareText = buildTrackDescription(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
            }
            handled = true;
            break;
            case R.id.stop:
            if (audioService != null)
            {
                Intent audioServiceIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(audioServiceIntent);
            }
            handled = true;
            break;
            case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            case R.id.repeat_mode_off:
            // The repeat items act, and count as handled, only when a playlist exists.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
            case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
            case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is stored on every pause so refreshPlaylistView can scroll back to it
        // later.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int messageId, Dialog dialog)
    {
        super.onPrepareDialog(messageId, dialog);
        switch (messageId)
        {
            case MSG_DIALOG_TRACK_INFO:
            {
                // Each section (artist, album, year, statistics, description) shows its heading,
                // divider and text only when its text is non-empty; otherwise all three are GONE.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHead != null)
                            artistHead.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHead != null)
                            artistHead.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHead != null)
                            albumHead.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHead != null)
                            albumHead.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View releaseHead = trackInfoView.findViewById(R.id.year_heading);
                    View releaseLine = trackInfoView.findViewById(R.id.year_line);
                    TextView releaseText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (releaseHead != null)
                            releaseHead.setVisibility(View.VISIBLE);
                        if (releaseLine != null)
                            releaseLine.setVisibility(View.VISIBLE);
                        if (releaseText != null)
                        {
                            releaseText.setText(trackInfoYear);
                            releaseText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (releaseHead != null)
                            releaseHead.setVisibility(View.GONE);
                        if (releaseLine != null)
                            releaseLine.setVisibility(View.GONE);
                        if (releaseText != null)
                            releaseText.setVisibility(View.GONE);
                    }

                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHead != null)
                            shoutcastHead.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHead != null)
                            shoutcastHead.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHead != null)
                            descriptionHead.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout, once the
                                // description's height is known; an earlier scrollTo could not go
                                // past the old content.
                                scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHead != null)
                            descriptionHead.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case MSG_DIALOG_GETTING_TRACK_INFO:
            {
                // Picks the lookup by item kind. A live stream whose uri differs from lastBadHtml
                // runs MetadataFetchTask; if it equals it, empty info is shown at once. An asset
                // runs AssetInfoTask on an opened descriptor. Anything else runs
                // StreamMetadataTask on the uri. Each task reports to a listener built with this
                // activity and the item.
                final AudioItem gettingItem = gettingTrackInfo;
                if (gettingItem != null)
                {
                    if (gettingItem.type.isLiveStream())
                    {
                        if (isDifferentFromLastBad(gettingItem.uri))
                        {
                            gettingTrackInfo = gettingItem;
                            MetadataFetchTask streamTask = new MetadataFetchTask(new Audio292524_StreamInfoListener(this, gettingItem));
                            trackInfoAsyncTask = streamTask;
                            streamTask.execute(new String[]{gettingItem.uri});
                        }
                        else
                        {
                            showTrackInfoDialog(gettingItem, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfo = gettingItem;
                        final TrackInfoCallback listener = new Audio292524_TrackInfoCallback(this, gettingItem);
                        if (gettingItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoAsyncTask = assetTask;
                            try
                            {
                                // Asset paths are relative to the playlist folder when it is set,
                                // e.g. folder "music" and uri "t.mp3" give "music/t.mp3".
                                String trackPath = gettingItem.uri;
                                String parentFolder = (playlist != null) ? playlist.folder : null;
                                if (parentFolder != null && !"".equals(parentFolder))
                                    trackPath = parentFolder + "/" + trackPath;
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(trackPath);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // a fallback is posted for this item instead of a result.
                                e.printStackTrace();
                                trackInfoAsyncTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio292524_TrackInfoFallback(this, gettingItem));
                                }
                            }
                        }
                        else
                        {
                            StreamMetadataTask remoteTask = new StreamMetadataTask(listener);
                            trackInfoAsyncTask = remoteTask;
                            remoteTask.execute(new String[]{gettingItem.uri});
                        }
                    }
                }
                else
                {
                    // This is posted rather than called directly, so the dialog is removed, with a
                    // toast, only after it has finished being prepared.
                    if (handler != null)
                    {
                        handler.post(new Audio292524_TrackInfoErrorToast(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored modes: SEQUENTIAL maps to shuffle off
        // and anything else to shuffle on; the three repeat modes map to their own entries.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode playOrder = readPlayMode();
                int menuIndex = playOrder == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem localItem = subMenu.findItem(menuIndex);
                if (localItem != null)
                    localItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = readRepeatMode();
                int menuIndex = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                         menuIndex = R.id.repeat_mode_off;
                    break;
                    case ONE_TRACK:
                        menuIndex = R.id.repeat_mode_single;
                    break;
                    case ALL_TRACKS:
                        menuIndex = R.id.repeat_mode_all;
                    break;
                }
                MenuItem localItem = subMenu.findItem(menuIndex);
                if (localItem != null)
                    localItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes are the menu group numbers passed by checkStoragePermissionAndSet. A grant
        // sets the sound for the stored position; after any result the pending request is cleared,
        // including codes passed on to the base class.
        switch (requestCode)
        {
            case RINGTONE_MENU_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case NOTIFICATION_MENU_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case ALARM_MENU_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are reloaded on return. An EXPANDED status expands again, and
        // SAVED reloads the file with a one-day limit (86,400,000 ms); other statuses leave the
        // list as it is.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio292524_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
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
        // Marks that a non-configuration instance is being kept; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys here must match those read in onCreate. The scroll offset is read from the live
        // dialog view only while the dialog is showing.
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed on each start from the stored player type.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless a binding exists or is already pending;
        // playerConnection finishes the setup when the service arrives.
        if (!serviceBound && !serviceStarted)
        {
            serviceStarted = true;
            Intent audioServiceIntent = new Intent(
                                "com.jalrizo.bngjtdgjjdnme.audio.action.START",
                                null,
                                this,
                                AudioService.class);
            audioServiceIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Player broadcasts for state, now-playing text, position, track changes and errors.
            // AudioServiceReceiver acts on them only while the service plays this screen's
            // playlist.
            IntentFilter audioServiceFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Manager broadcasts are named after this screen, e.g. SET_PLAYLIST followed by
            // ".PlaylistManager.broadcast.PLAYLIST_LOADED".
            IntentFilter managerFilter = new IntentFilter(
                                                SET_PLAYLIST + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction(
                SET_PLAYLIST + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction(
                SET_PLAYLIST + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction(
                SET_PLAYLIST + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction(SET_PLAYLIST + ".PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, managerFilter);
        }

        // The cache service keeps each track's cache state. cacheBound is set before binding, as
        // serviceStarted is for the player; onStop clears it after unbinding.
        if (!cacheBound)
        {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null)
        {
            // Cache status, download and delete broadcasts each redraw the rows.
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Set up again on each start; without a bound service the bar stays disabled until the
        // connection calls this again.
        setupSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio292524_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Clearing serviceStarted with serviceBound lets the next onStart bind again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Views are cleared so the next setup finds them again in the current layout; the spinner
        // is removed.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Background color taken from the toolbar swatch and applied to the music controls.
     */
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int titleTextColor)
    {
        // A vibrant color of -1 means none was found, and the controls keep their background; the
        // text color still goes to applyToolbarTheme, where -1 means the theme's color.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(titleTextColor);
    }

    private String getSetTypeLabel(final int whichSetting)
    {
        String settingName;
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (whichSetting)
        {
            case RingtoneManager.TYPE_RINGTONE:
            settingName = getString(R.string.ringtone);
            break;
            case RingtoneManager.TYPE_NOTIFICATION:
            settingName = getString(R.string.notification_sound);
            break;
            case RingtoneManager.TYPE_ALARM:
            settingName = getString(R.string.alarm_sound);
            break;
            default:
            throw new IllegalArgumentException("Invalid type: " + whichSetting);
        }
        return settingName;
    }

    @Override
    protected void onUserLeaveHint()
    { }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void setTitleText(String titleText)
    {
        // statusText is recorded even when no title view exists, so it can be saved and restored.
        statusText = titleText;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(titleText);
    }

    private void expandPlaylist()
    {
        // Registers a newly built playlist with the manager as its current one, then asks the
        // manager to expand it from this screen's resource arrays and save it to the playlist
        // file. The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // stops it.
        Intent expanderIntent = new Intent(
                        "com.jalrizo.bngjtdgjjdnme.Audio292524.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio292524_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292524/playlist_775021_703316_292524";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = readPlayMode();
        expander.repeatMode = readRepeatMode();
        expander.className = getClass().getName();
        Audio292524_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292524_track_files);
        expanderIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292524_track_titles);
        expanderIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292524_track_descriptions);
        expanderIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292524_track_types);
        expanderIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292524_playlist.json");
        expanderIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);

        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            // The adapter is created once, with this activity as its context, click listener and
            // context-menu listener; later calls only swap in the new playlist.
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter itemAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio292524);
                recyclerView.setAdapter(itemAdapter);
            }
            else
            {
                PlaylistAdapter itemAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (itemAdapter != null)
                    itemAdapter.setPlaylist(playlist);
            }

            // getPreferences opens this activity's own file, where savePlaylistPosition stores
            // "listIndex"; 0 scrolls to the top.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Track 0 starts only when the service is stopped, or paused on another playlist; a
            // playing service is left alone.
            if (needsPlaylistRefresh && playlist != null && audioService != null)
            {
                boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                    playTrackAt(0);
                needsPlaylistRefresh = false;
            }

            // The new playlist's rows get their cache states
            startCacheRefreshTask();
        }
    }

    /**
     * The stored name defaults to OFF. valueOf throws for a name that is not a RepeatMode
     * constant; the playlist and service fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode readRepeatMode()
    {
        Playlist.RepeatMode libraryRepeat = null;
        SharedPreferences prefsRead = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (prefsRead != null)
        {
            String repeatMode = prefsRead.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            libraryRepeat = Playlist.RepeatMode.valueOf(repeatMode);
        }
        if (libraryRepeat == null)
        {
            if (playlist != null)
                libraryRepeat = playlist.repeatMode;
            else
                libraryRepeat = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return libraryRepeat;
    }

    private Playlist.ShuffleMode readPlayMode()
    {
        Playlist.ShuffleMode libraryMode = null;
        SharedPreferences prefsRead = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (prefsRead != null)
        {
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant. The fallbacks below apply only when no preferences object is returned.
            String playlistMode = prefsRead.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            libraryMode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        if (libraryMode == null)
        {
            if (playlist != null)
                libraryMode = playlist.shuffleMode;
            else
                libraryMode = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return libraryMode;
    }

    private void savePlaylistPosition()
    {
        // Stores the first fully visible row, or 0 when none is (NO_POSITION), plus the playlist's
        // player state and current index. commit writes synchronously, so the values exist before
        // the activity goes further.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        if (playlist.playerState != null)
                            editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service holds a playlist isSameAs this one, whether or not it is
        // playing.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) writing settings needed no grant, so it counts as allowed.
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
        // means none.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Context-menu group ids. Ringtone, notification and alarm (1, 2, 3) also serve as permission
     * request codes, so those three must stay distinct from each other and from other request
     * codes.
     */
    static final int UPDATE_TRACK_INFO_MENU_GROUP = 6;
    static final int CANCEL_TRACK_MENU_GROUP = 13;

    static final int RINGTONE_MENU_GROUP = 1;
    static final int NOTIFICATION_MENU_GROUP = 2;
    static final int ALARM_MENU_GROUP = 3;
    static final int SHARE_MENU_GROUP = 4;
    static final int START_TRACK_MENU_GROUP = 14;
    static final int PLAY_TRACK_MENU_GROUP = 15;
    static final int PAUSE_TRACK_MENU_GROUP = 16;
    static final int STOP_TRACK_MENU_GROUP = 17;
    static final int SILENCE_TRACK_MENU_GROUP = 18;
    static final int DELETE_FILE_MENU_GROUP = 19;

    static final int STREAM_TRACK_MENU_GROUP = 11;
    static final int DOWNLOAD_TRACK_MENU_GROUP = 12;

    /**
     * Request code for the write-settings screen, kept apart from the 1 to 3 permission codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Keys in the preferences file opened by name in setShuffleMode, setRepeatMode, readPlayMode
     * and readRepeatMode, which store the enum constant names.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Prefix of this screen's playlist-manager broadcast actions.
     */
    private static final String SET_PLAYLIST = "com.jalrizo.bngjtdgjjdnme.Audio292524";

    /**
     * Ids of managed dialogs, passed to showDialog and removeDialog; they are separate from the
     * menu group numbers.
     */
    private static final int MSG_DIALOG_TRACK_INFO = 2;
    private static final int MSG_DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Background pass that brings each track's cache entry in line with files on disk and with the
     * player. With the service bound it checks files, restarts queued downloads, stops stale
     * playing states and marks the current track; without it only the file check runs. The result
     * tells onPostExecute whether rows need redrawing.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio292524 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean somethingChanged = false;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            if (activity.playlist != null && cacheService != null)
            {
                boolean shouldDelete = NetworkUtils.isCacheEnabled();
                boolean shouldDownload = NetworkUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean playlistMatch = activity.playlist.isSameAs(audioService.getPlaylist());
                    // AudioItem.empty() stands in when the playlists differ, so areSame finds no
                    // current track in this list.
                    AudioItem audioItem = playlistMatch ?
                        audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++)
                    {
                        boolean trackMatch = false;
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null)
                        {
                            String uriText = item.uri;
                            trackMatch = AudioItem.areSame(item, audioItem);

                            if (cacheService.contains(uriText))
                            {
                                CacheItem cacheItem = cacheService.getItem(uriText);

                                // Handle missing file
                                if (cacheItem.finished)
                                {
                                    // fileExists is false whenever caching is disabled, so in that
                                    // case every finished entry is marked unfinished, as it is
                                    // when its file is missing.
                                    boolean fileExists = shouldDelete && cacheService != null &&
                                        uriText != null && uriText.length() > 0 &&
                                        new File(cacheService.getPath(uriText)).exists();
                                    if (!fileExists)
                                    {
                                        cacheService.setFinished(uriText, false);
                                        somethingChanged = true;
                                    }
                                }

                                // Handle stalled downloads
                                CacheItem.CacheState itemState = cacheItem.state;
                                // A queued entry is downloaded again only when downloads are
                                // allowed and the item is downloadable and not a live stream.
                                if (itemState == CacheItem.CacheState.QUEUED && shouldDownload)
                                {
                                    if (item.isDownloadable())
                                    {
                                        if (!item.type.isLiveStream())
                                            cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is set to STOPPED.
                                    if (!playlistMatch || !trackMatch)
                                    {
                                        cacheService.setStatus(uriText, CacheItem.CacheState.STOPPED);
                                        somethingChanged = true;
                                    }
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it unchanged.
                            if (playlistMatch && trackMatch)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(uriText, CacheItem.CacheState.STREAMING);
                                        somethingChanged = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uriText, CacheItem.CacheState.PLAYING);
                                        somethingChanged = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(uriText, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++)
                    {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null)
                        {
                            String uriText = item.uri;
                            if (cacheService.contains(uriText))
                            {
                                CacheItem cacheItem = cacheService.getItem(uriText);
                                if (cacheItem.finished)
                                {
                                    boolean fileExists = shouldDelete && cacheService != null &&
                                        uriText != null && uriText.length() > 0 &&
                                        new File(cacheService.getPath(uriText)).exists();
                                    if (!fileExists)
                                    {
                                        cacheService.setFinished(uriText, false);
                                        somethingChanged = true;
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
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // Boxed because an untyped AsyncTask returns an Object; onPostExecute unboxes it.
            return new Boolean(somethingChanged);
        }

        @Override
        protected final void onCancelled()
        { }

        @Override
        protected final void onPostExecute(final Object result)
        {
            Boolean somethingChanged = (Boolean)result;
            // A cancelled pass redraws nothing, even if it changed entries before it stopped.
            if (!isCancelled())
            {
                if (somethingChanged && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed: the rows show it
            if (recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ((SET_PLAYLIST + ".PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the previous list: a service with no playlist or the old one
                // counts as matching.
                final boolean serviceMatch = (
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // The stored modes are read before the swap and copied onto the loaded playlist,
                // so a reload keeps the user's choice.
                Playlist.RepeatMode preservedRepeat = readRepeatMode();
                Playlist.ShuffleMode preservedOrder = readPlayMode();

                Playlist svcPlaylist = Audio292524_PlaylistManager.getCurrentPlaylist();
                if (svcPlaylist != null)
                {
                    playlist = svcPlaylist;
                    playlist.repeatMode = preservedRepeat;
                    playlist.shuffleMode = preservedOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(readPlayMode());
                    updateRepeatIndicator(readRepeatMode());

                    // The loaded list is written back through the manager right away.
                    savePlaylist();

                    // Only a service that had no playlist, or the old one, is handed the new list
                    // again with start index 0.
                    if (serviceMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    setupSeekBar();
                    // When the service is paused on this playlist, the blink restarts, since no
                    // new state broadcast will come for that pause.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        switch (audioService.getState())
                        {
                            case Paused:
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;
                        }
                    }
                }
            }
            else if ((SET_PLAYLIST + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // No saved playlist could be loaded, so it is built again through expansion.
                expandPlaylist();
            }
            else if ((SET_PLAYLIST + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                // Same steps as for a load, except nothing is saved here, since the expand request
                // already asked for saving, and the spinner stops afterwards.
                final boolean serviceMatch = (
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode preservedRepeat = readRepeatMode();
                Playlist.ShuffleMode preservedOrder = readPlayMode();

                Playlist svcPlaylist = Audio292524_PlaylistManager.getCurrentPlaylist();
                if (svcPlaylist != null)
                {
                    playlist = svcPlaylist;
                    playlist.repeatMode = preservedRepeat;
                    playlist.shuffleMode = preservedOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(readPlayMode());
                    updateRepeatIndicator(readRepeatMode());

                    if (serviceMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ((SET_PLAYLIST + ".PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action))
            {
            }
            else if ((SET_PLAYLIST + ".PlaylistManager.broadcast.ERROR").equals(action))
            {
                String statusMsg = intent.getStringExtra(
                                "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (statusMsg != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMsg);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action))
            { }
            else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action))
            { }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every player broadcast is ignored unless the service holds this screen's playlist.
            if (isPlayingCurrentPlaylist())
            {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                    intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    // A STATE extra that is missing or names no PlaybackState is ignored.
                    AudioService.PlaybackState state;
                    try
                    {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    }
                    catch (RuntimeException e)
                    {
                        return;
                    }
                    switch (state)
                    {
                        // Preparing shows the pause button, stops the blink and resets the bar and
                        // time to zero; Playing sets the bar up from the service; Paused starts
                        // the blink.
                        case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                        case Playing:
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                        case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                        case Stopped:
                        // On stop the bar and time return to zero and the title is blanked, unless
                        // it already shows the no_track placeholder.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                        default:
                    }
                    // Every valid state change redraws the rows and re-runs the cache pass.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    // The current track's row follows the player's state
                    startCacheRefreshTask();
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int currentPosition = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                }
                else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. While stopped, a title other
                    // than the placeholder is blanked instead of showing the new text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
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
                    // Errors with a message are shown in the title line; ones without a message
                    // are ignored.
                    String errorMsg = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                    if (errorMsg != null)
                    {
                        setTitleText(errorMsg);
                    }
                }
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Before the menu exists, only the flag is set, and onCreateOptionsMenu starts the spinner
        // later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void setupSeekBar()
    {
        // The bar is enabled only while the service holds this playlist. Its maximum is the track
        // duration and its position and labels come from the service, with "0:00" when a value is
        // -1. The progress updater starts only while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                        setTitleText(audioService.getNowPlayingText());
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
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Only drags by the user seek, and only when the service holds this
                            // playlist; the label follows the drag either way.
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) { }
                    });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers set playlist to newPlaylist first, so the matches check compares the
        // service's list with the new one. When they do not match but are isSameAs, the new list's
        // current index is set to the service's current track, found by item or else by uri. The
        // new list also takes the service's player state.
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.reset();
                if (!svcPlaylist.matches((Object) playlist))
                {
                    if (!svcPlaylist.isSameAs(newPlaylist))
                        return;
                    int position = svcPlaylist.getCurrentIndex();
                    if (position == -1 ||
                            !AudioItem.areSame(svcPlaylist.getItem(position),
                                audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1)
                                position = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            position = -1;
                    }
                    if (newPlaylist.isValidIndex(position))
                    {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylist()
    {
        // The manager is given this playlist as its current one before the SAVE intent is sent, so
        // it saves that instance to the playlist file.
        Intent managerIntent = new Intent(
                    "com.jalrizo.bngjtdgjjdnme.Audio292524.PlaylistManager.action.SAVE",
                    null,
                    this,
                    Audio292524_PlaylistManager.class);
        managerIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292524_playlist.json");
        Audio292524_PlaylistManager.setCurrentPlaylist(playlist);

        startService(managerIntent);
    }
}
