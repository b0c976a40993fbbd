/*
 * Runs the audio playlist screen. A RecyclerView lists the tracks, and play, pause, previous,
 * next, shuffle, repeat and seek controls drive a bound AudioService, while a bound
 * AudioCacheService keeps each track's cache and download state. onCreate either builds the
 * playlist straight from resource arrays or asks Audio292451_PlaylistManager to load or expand it,
 * and that answer returns as a broadcast. onStart binds both services and registers the receivers,
 * and onStop undoes all of it. Player and cache broadcasts update the title, times, buttons and
 * rows, and shuffle and repeat modes persist in SharedPreferences and are copied onto both the
 * activity's and the service's playlist.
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
 * Acts as its own click listener for every transport and indicator button, and receives the row
 * taps and row context-menu requests from PlaylistAdapter, so the adapter never talks to the
 * services directly.
 */
public class Audio292451 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    
    private static boolean defaultEnabled = true;
    
    /**
     * Created once in onCreate; the layout manager is also what savePreferences asks for the first
     * fully visible row and what refreshPlaylistAdapter scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Static, so one helper serves every instance; it is consulted only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    
    /**
     * The list on screen. It is replaced when the playlist manager broadcasts a loaded or expanded
     * list, or swapped for the service's own instance in onServiceConnected when both describe the
     * same playlist, so the activity and the player share one current index. Most methods tolerate
     * it being null.
     */
    private Playlist playlist;
    
    /**
     * True while the track info dialog (id 2) is meant to be on screen; it survives recreation
     * through the saved state and is cleared by both the OK button and cancelling.
     */
    boolean showingTrackInfo;
    
    /**
     * The running metadata lookup, if any; cancelling the progress dialog and onDestroy both
     * cancel it, and showTrackInfo drops it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    
    private boolean retainingInstance;
    
    /**
     * Set when the cache binding connects and cleared on disconnect and in onStop; every user
     * checks it for null and some fall back to sending intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    /**
     * Set to true before bindService is called, so a second onStart before the connection arrives
     * does not bind twice.
     */
    private boolean cacheBound;
    private CacheBinding cacheHandle;
    /**
     * At most one refresh runs at a time: startCacheRefreshTask cancels the previous task before
     * replacing it, and onStop cancels it outright.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; nearly every use
     * checks it for null first.
     */
    private AudioService audioService;
    /**
     * Re-found by updateSeekBar on every call and nulled in onStop, which ends the once-a-second
     * progressUpdater chain because that runnable only reschedules while it has a seek bar.
     */
    private SeekBar seekBar;
    /**
     * Found lazily on first use and kept, so a layout without these views simply leaves the
     * setters doing nothing.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulled in onStop and playTrack so that the next updateSeekBar pulls a fresh now-playing
     * title from the service.
     */
    private TextView trackTitleView;

    /**
     * Only one of the two is visible at a time; updatePlayPauseButtons switches them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * The last title passed to setTrackTitle. It is saved and restored with the instance, and
     * compared with the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    
    /**
     * Looks the label up only once it is needed and keeps it; if the layout has no such view the
     * text is dropped silently.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Same lazy lookup as the current-time label, for the track's total length.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * Records the text before touching the view, so the title still reaches the saved instance
     * state even when the label is missing.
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
     * The texts shown by the track info dialog. showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides any section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured when the state is saved and replayed by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog for id 2 and searched by onPrepareDialog and onSaveInstanceState;
     * it stays null until that dialog has been created once.
     */
    private View trackInfoView;
    
    /**
     * The item whose info is being fetched. It is set before showDialog(3), parcelled into the
     * saved state, and read by onPrepareDialog to start the lookup; a restored value restarts that
     * lookup after recreation.
     */
    AudioItem gettingTrackInfo;

    /**
     * Compared with an item's uri by isNewStatusHtml; a live stream whose uri equals it skips the
     * network lookup and shows StreamInfo.empty() at once.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the track resources must be expanded through the playlist manager; it decides the
     * load path in onCreate and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshPlaylistAdapter starts track 0 and clears
     * it; onCreate resets it to false.
     */
    private boolean refreshPending;
    
    /**
     * True if the options menu should offer the refresh action.
     */
    private boolean needRefreshAction;
    
    /**
     * Set only by onCreateOptionsMenu and only while needRefreshAction holds; while it is null a
     * spinner request is remembered in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * True if we want to start the refresh icon progress animation
     * when refreshMenuItem is set up.
     */
    private boolean startProgressWhenReady;
    
    /**
     * Flipped on every BlinkTimer tick to alternate the time label between shown and hidden.
     */
    private boolean blinkOn = false;
    
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Built on the thread that constructs the activity, the UI thread, so runnables posted to it
     * may touch dialogs and views; showTrackInfo and the asset fallback rely on this.
     */
    private final Handler handler = new Handler();
    
    /**
     * Refreshes the seek bar, time labels, title and buttons from the service. The bar is enabled
     * only when the service is bound and is playing this very playlist; otherwise it is disabled
     * and left as is. Position or duration of -1 from the service shows "0:00". While the service
     * is playing, progressUpdater is scheduled after 1000 ms and keeps rescheduling itself.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null label means onStop or playTrack reset it, which is the cue to fetch
                    // the service's current now-playing text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                // Only drags by the user seek, and only while the service plays this playlist; the
                // time label follows the thumb either way, so a drag of the bar to 65000 shows
                // "1:05" if TimeFormatter formats minutes and seconds.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (Audio292451.this.isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                
                // The service's playing flag decides whether the pause or the play button shows.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Binding to AudioService; after connecting it reconciles the two playlists. A service with no
     * list or an empty one gets this activity's list. A service holding the same playlist keeps
     * its instance, and the activity adopts it so both share the current index and state. A
     * service playing some other list is left alone, and the seek bar stays disabled for this
     * screen.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder is this app's ServiceBinder, which holds a reference to the service
            // object itself, so calls here go straight to the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            checkSeekBar();
            // A paused player blinks the time label here, just as the Paused broadcast does.
            if ((audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(checkCache());
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's object means later index changes made by either side
                    // are seen by both, and the adapter is rebound to that same object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(checkCache());
                    checkCache();
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) Audio292451.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                checkCache();
                // A pending refresh starts the first track only once a service exists to play it.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators come from the saved preferences, not from either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * True from onServiceConnected until onStop unbinds or the connection drops; onStop unbinds
     * only while it is set.
     */
    private boolean serviceBound = false;
    
    /**
     * Marks that a bind was requested and not yet undone, so onStart and playTrack do not bind
     * again while the connection is pending.
     */
    private boolean serviceStarted = false;
    
    /**
     * Binding to AudioCacheService. On connect it asks the service to load the cache records
     * stored under the data file name, then starts a refresh so the rows reflect those records and
     * the player state. On disconnect the reference is dropped, which makes later menu actions
     * fall back to intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.queueLoad("Audio292451_cache.dat");
            checkCache();
            startCacheRefreshTask();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheService = null;
            cacheHandle = null;
            checkCache();
        }
    };
    
    /**
     * Registered in onStart for the cache service's status-change, downloaded and deleted
     * broadcasts and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            checkCache();
            // A track's cache state changed: the rows show it.
            if (recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs the CacheRefreshTask over the playlist, replacing one that is still running.
     */
    private void startCacheRefreshTask() {
        // With no playlist or no cache service there is nothing to reconcile; the cache connection
        // calls this again once the service arrives.
        if ((playlist == null) || (cacheService == null)) {
            return;
        }
        if (cacheRefreshTask != null) {
            // cancel(true) also interrupts the running thread; the old task stops its loop at the
            // next isCancelled check and skips its redraw in onPostExecute.
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        cacheRefreshTask.activity = this;
        cacheRefreshTask.execute();
    }

    /**
     * Walks the activity's playlist on a background thread, bringing cache records into line with
     * the files on disk and with the player's state, and returns whether any record changed.
     * onPostExecute then redraws the rows on the UI thread. The activity field must be set before
     * execute is called.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        Audio292451 activity;
        
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changedAny = false;
            // The services are read once into locals, so a later onStop that nulls the activity's
            // fields does not change what this run uses.
            final AudioCacheService cacheService = activity.cacheService;
            final AudioService audioService = activity.audioService;
            if ((activity.playlist == null) || (cacheService == null)) {
                if (activity.playlist != null) {
                    final AudioCacheService service = cacheService;
                }
            } else {
                // Both network settings are read once per run and apply to every track.
                final boolean cachingEnabled = NetworkUtils.isCacheEnabled();
                final boolean downloadEnabled = NetworkUtils.isDownloadAllowed();
                boolean changed = false;
                boolean isPlaylistPlaying = false;
                AudioItem currentItem = null;
                // With a bound player the loop also keeps the playing, streaming, paused and
                // stopped states; without one it only checks that finished downloads still exist.
                if (audioService != null) {
                    isPlaylistPlaying = activity.playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item, so the comparison below is made against that empty item rather
                    // than an item from the other list.
                    currentItem = isPlaylistPlaying
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int allCount = activity.playlist.size();
                    // The loop stops as soon as the task is cancelled, leaving the remaining items
                    // untouched.
                    for (int i = 0; (i < allCount) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrentItem = AudioItem.areSame(item, currentItem);
                            // Only items the cache service already knows get their records
                            // checked; the play state further down is set whether or not the item
                            // is known.
                            if (cacheService.contains(url)) {
                                final CacheItem cacheItem = cacheService.getItem(url);
                                // A finished record stays finished only if caching is enabled and
                                // its file exists; with caching disabled fileExists stays false,
                                // so every finished record is reset to unfinished.
                                if (cacheItem.finished) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        if (cacheService != null) {
                                            if ((url != null) && (url.length() > 0)) {
                                                final File file =
                                                        new File(cacheService
                                                                .getPath(url));
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setFinished(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item starts downloading once downloads are allowed,
                                // unless it is not downloadable or is a live stream; the flags
                                // passed match the "download later" menu action.
                                if (downloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && ! (item.type.isLiveStream())) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlaylistPlaying || !isCurrentItem) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            boolean isStreaming = false;
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while it is
                            // paused; a stopped service leaves the record as it is.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    isStreaming = audioService.isStreaming();
                                    if (isStreaming) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded-file check runs, with the same
                    // rules as above.
                    final int allCount = activity.playlist.size();
                    for (int i = 0; (i < allCount) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (cacheService.contains(url)) {
                                final CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.finished) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        if (cacheService != null) {
                                            if ((url != null) && (url.length() > 0)) {
                                                final File file =
                                                        new File(cacheService
                                                                .getPath(url));
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setFinished(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // The result only tells the UI thread whether a redraw is needed.
                changedAny = changed;
            }
            return Boolean.valueOf(changedAny);
        }

        @Override
        protected void onPostExecute(Boolean changedAny) {
            if (   !isCancelled()) {
                if (changedAny.booleanValue()) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    
    /**
     * Blinks the time label while playback is paused. Each tick shows it if blinkOn is set and
     * hides it otherwise, then flips the flag, so a run starting with blinkOn false hides the
     * label first and shows it on the next tick. Ticks do nothing until the label has been found.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (Audio292451.this.blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        Audio292451.this.blinkOn = ! Audio292451.this.blinkOn;
                    }
                }
            });

    /**
     * Once-a-second refresh of the seek bar and time label while the service is playing. It
     * reschedules itself only while isPlaying holds, so pausing or stopping ends the chain. A
     * missing seek bar ends the chain too.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    checkSeekBar();
                }
            }
        }
    };
    
    // Constant status flags; most callers discard the result.
    private static boolean checkPlaying() {
        return true;
    }

    private static boolean checkSeekBar() {
        return false;
    }

    private static boolean checkNowPlaying() {
        return true;
    }

    private static boolean checkCache() {
        return false;
    }
    
    /**
     * True only when a service is bound and its current list isSameAs this activity's; seeking,
     * the pause button, the service receiver and the previous and next buttons all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Positions and durations are in milliseconds, as the service reports them.
     */
    private static String formatTime(final int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Leaves the label visible whatever phase the blink was in; nothing happens until both the
     * blinker and the label exist.
     */
    private void stopBlinking() {
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onStart for the player's state, position, now-playing text, track and error
     * broadcasts. Every broadcast is ignored while the service is playing another playlist, so
     * another screen's player cannot change this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (! isPlayingPlaylist()) {
                return;
            }
            if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
                intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                // The service must send a PlaybackState constant name. A missing or unknown one
                // is ignored.
                final AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateName);
                } catch (RuntimeException e) {
                    return;
                }
                // Preparing resets progress and shows the pause button before sound starts;
                // Playing restarts the progress chain through updateSeekBar; Paused shows play and
                // starts blinking; Stopped zeroes the bar and blanks the title unless it already
                // shows the no_track text.
                switch (state) {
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
                    checkPlaying();
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                    break;
                case Stopped:
                    if (seekBar == null) {
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before being zeroed.
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null) {
                        if (! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                default:
                    break;
                }
                // Every recognised state, including ones that fall to the default branch, redraws
                // all rows so the current track's row shows the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The current track's row follows the player's state.
                startCacheRefreshTask();
            } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra defaults to 0, which moves the bar to its start.
                    final int position =
                            intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    checkSeekBar();
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                checkNowPlaying();
                String nowPlayingText =
                        intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text that arrives while
                // the service is stopped is blanked instead, unless the title currently reads
                // no_track, following the same rule as the Stopped state.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is.
                String errorMessage = 
                        intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Each receiver field is non-null exactly while its receiver is registered; onStart checks for
     * null before registering and onStop clears it after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (! "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Handles results from Audio292451_PlaylistManager. A loaded or expanded list replaces the
     * activity's playlist, keeps the user's shuffle and repeat modes, is handed to the service and
     * redrawn. A failed load falls back to expanding from resources, and an expansion error only
     * hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list: true when a service is bound and it holds no list or the same
                // playlist as before.
                boolean resumePlayback = 
                             (audioService != null)
                                && 
                             ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static current-playlist slot, not
                // through the intent.
                final Playlist loadedPlaylist = Audio292451_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio292451.this.playlist = loadedPlaylist;
                    // The loaded list's own modes are overwritten with the preferences read just
                    // above.
                    Audio292451.this.playlist.repeatMode = repeatMode;
                    Audio292451.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio292451.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the list back through the manager so the stored copy carries the
                    // current modes.
                    savePlaylist();
                    // Even when syncServicePlaylist returned early without a handover, a service
                    // that had no list or held the old one is given the new list here.
                    if (resumePlayback) {
                        audioService.setPlaylist(Audio292451.this.playlist);
                        audioService.startIndex = 0;
                    }
                    checkPlaying();
                    updateSeekBar();
                    checkSeekBar();
                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                    checkCache();
                }
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved, or nothing recent enough, so the list is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same comparison against the old list as for a load; no save follows, because
                // expandPlaylist already asked the manager to save after expanding.
                final boolean resumePlayback = 
                        (audioService != null)
                           && 
                        ((audioService.getPlaylist() == null)
                           || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio292451_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio292451.this.playlist = expandedPlaylist;
                    Audio292451.this.playlist.repeatMode = repeatMode;
                    Audio292451.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio292451.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (resumePlayback) {
                        audioService.setPlaylist(Audio292451.this.playlist);
                        audioService.startIndex = 0;
                    }
                    checkCache();
                }
                // Stops the refresh spinner started by expandPlaylist, whether or not a list
                // arrived.
                hideRefreshAction();
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, hiding the spinner.
                final String stateString = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    final PlaylistStatus state = PlaylistStatus.valueOf(stateString);
                    switch (state) {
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
     * Hands the loaded playlist to the audio service, keeping the service's
     * current track selected when both lists are the same.
     */
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        // Nothing happens without a bound service or a list to give it.
        if ((audioService != null) && (loadedPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // playlist already points at the loaded list when callers get here. If the
                // service's list does not match it and is a different playlist altogether, the
                // service keeps its own list and nothing is handed over.
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if it points at the service's
                    // current item; otherwise that item is searched in the loaded list, first as
                    // an item and then by uri. For example, if the service's index is -1 but its
                    // current item sits at row 4 of the loaded list, the loaded list's current
                    // index becomes 4.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if ((serviceIndex == -1)
                            || ! AudioItem.areSame(
                                    servicePlaylist.getItem(serviceIndex),
                                    audioService.getCurrentItem())) {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = loadedPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that is still -1, or otherwise out of range, leaves the loaded
                    // list's current index unchanged.
                    if (loadedPlaylist.isValidIndex(serviceIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The loaded list inherits the player's state so savePreferences stores the state
                // the service is really in.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A background of -1 means no colour was picked, so the controls keep their background; the
     * foreground goes on to applyThemeColors, where -1 means taking the colour from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int screenBg, final int screenFg) {
        if (screenBg != -1) {
            toolbarColor = screenBg;
            final LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(screenFg);
    }
    
    /**
     * Records the action type and row as the pending request first, because
     * onRequestPermissionsResult and onActivityResult only get a request code and read the row
     * from pendingRequestArg. If the permission is missing, it asks for it, with an explanatory
     * dialog when the platform says one is due; if it is already granted, the action runs at once.
     * The request code is the action type itself, which lets the result handler tell the three
     * actions apart.
     */
    private void requestStoragePermission(final int type, final int index) {
        this.pendingRequestCode = type;
        this.pendingRequestArg = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only OK issues the system request; any other button or cancelling clears the
                // pending pair, so nothing runs later.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio292451.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Audio292451.this.pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Audio292451.this.pendingRequestCode = -1;
                                    Audio292451.this.pendingRequestArg = -1;
                                    break;
                                default:
                                    Audio292451.this.pendingRequestCode = -1;
                                    Audio292451.this.pendingRequestArg = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                Audio292451.this.pendingRequestCode = -1;
                                Audio292451.this.pendingRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the action type to the RingtoneManager type; an unknown type does nothing, but
            // the pending pair is still cleared.
            switch (type) {
            case REQUEST_SET_RINGTONE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager to read the saved JSON list if it is younger than maxAgeMillis; the answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent loadIntent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.action.LOAD",
                null,
                this,
                Audio292451_PlaylistManager.class);
        loadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292451_playlist.json");
        loadIntent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }
    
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
        gettingTrackInfo = null;
    }

    /**
     * Receives a lookup result from the listener and callback classes, possibly off the UI thread,
     * and posts the dialog work to the handler. The lookup state is cleared at once so a state
     * save in between does not restart it.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackResult) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog, rather than dismissing it, keeps it from being
                    // recreated when the activity restores its managed dialogs.
                    Audio292451.this.removeDialog(3);
                    // A result that is missing or equal to StreamInfo.empty() shows just the
                    // item's own title and no station block.
                    if ((trackResult != null) && (trackResult != StreamInfo.empty())) {
                        final String newline = System.getProperty("line.separator");
                        // For an item titled "Morning" and a song title "Song A", the title
                        // becomes "Morning", a blank line, then "Song A"; an empty song title
                        // leaves just "Morning".
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The station block is five lines: online status, current and unique
                        // listeners, peak, maximum listeners, and bitrate. An online value of 0
                        // counts as offline.
                        trackInfoShoutcast =
                                    ((trackResult.online != 0)
                                      ? getString(R.string.metadata_status_online)
                                      : getString(R.string.metadata_status_offline)) 
                                  + newline + 
                                getString(R.string.metadata_current_listeners, 
                                        trackResult.currentListeners,
                                        trackResult.uniqueListeners) 
                                  + newline + 
                                getString(R.string.metadata_peak_listeners,
                                        trackResult.peakListeners) 
                                  + newline + 
                                getString(R.string.metadata_max_listeners,
                                        trackResult.maxListeners) 
                                  + newline + 
                                getString(R.string.metadata_bitrate,
                                        trackResult.bitrate);
                    } else {
                        // A missing result, or exactly the StreamInfo.empty() instance, shows only
                        // the item's own title and hides the station section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use and then runs onPrepareDialog,
                    // which copies these fields into the views.
                    showDialog(2);
                    isNewStatusHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri and for the uri recorded in lastBadHtml; any other uri, including every
     * non-null one while lastBadHtml is null, gives true.
     */
    private boolean isNewStatusHtml(final String html) {
        return ((html != null) && ! html.equals(lastBadHtml));
    }
    
    @Override
    public final void onItemClick(final int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, 
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, index, 0, 
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, 
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, 
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, 
                        R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292451_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    /**
     * Always returns "audio_event": the lower-cased "Audio" plus the suffix.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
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
        // Asks the shared static helper, passing the fixed "material" argument.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reused by showToast so quick repeated taps change the text of one toast instead of stacking
     * new ones.
     */
    private Toast toast = null;

    /**
     * -1 until onCreate resolves the app-name string through AppInfo; the share fallbacks pass it
     * to getAppName.
     */
    int appNameResId = -1;
    
    /**
     * Both are overwritten by applyThemeColors in onCreate before any indicator is tinted.
     */
    private int primaryColor = -536870913;
    private int dimmedColor = -536870913;
    /**
     * Codes 1 to 3 serve as the pending action type and as the permission request code for the
     * three sound types; 50 marks the return from the system write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Set together before any permission step and reset to -1 together after every outcome; -1
     * means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    
    /**
     * Gates for the context-menu entries and the share toolbar action; all of them start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuItemEnabled = true;
    
    /**
     * Filled from the toolbar swatch and used as the controls' background.
     */
    private int toolbarColor;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio292451_activity_title);
        // The controls come from a ViewStub; an inflated id of -1 is View.NO_ID, so the inflated
        // root keeps the id from its own layout, and if inflation yields nothing the stub is
        // hidden.
        final ViewStub controlsStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Every control that exists in the layout routes its clicks to onClick; a missing one is
        // simply skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio292451.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio292451.this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio292451.this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio292451.this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(Audio292451.this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(Audio292451.this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so the RecyclerView can skip re-measuring itself on
        // item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio292451.this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        {
            // Restored state comes first, because whether a track info dialog is coming back
            // decides how old a saved playlist may be.
            boolean restoringTrackInfoDialog = false;
            if (savedInstanceState != null) {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                // The key spellings here must match those written by onSaveInstanceState exactly,
                // or the values come back null.
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
                restoringTrackInfoDialog = ((gettingTrackInfo != null) || showingTrackInfo);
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
            
            refreshPending = false;
            // If the manager is not already loading, an expandable playlist is loaded from its
            // saved copy and the refresh action is offered. The age limit is 86400000 ms, which is
            // 24 hours, on a plain start and 0 when a track info dialog is being restored. A
            // playlist that is not expandable is built right away from the resource arrays and
            // shown.
            if (! Audio292451_PlaylistManager.isLoading(this)) {
                playlistExpandable =
                        Playlist.isExpandable(this, 
                                R.array.Audio292451_track_types,
                                R.array.Audio292451_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                    loadPlaylist(
                            ((! showingTrackInfo) && (! restoringTrackInfoDialog))
                                ? 86400000L
                                : 0L);
                } else {
                    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio292451.this);
                    expander.path = "Audio292451/playlist_775021_703316_292451";
                    final Playlist.PlaylistExpander resourceExpander = expander.withResources(
                                Audio292451.this,
                                R.array.Audio292451_track_files,
                                R.array.Audio292451_track_titles,
                                R.array.Audio292451_track_descriptions,
                                R.array.Audio292451_track_types);
                    resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    resourceExpander.shuffleMode = Audio292451.this.getShuffleMode();
                    resourceExpander.repeatMode = Audio292451.this.getRepeatMode();
                    resourceExpander.className = Audio292451.this.getClass().getName();
                    Audio292451.this.playlist = resourceExpander.build();
                    refreshPlaylistAdapter();
                }
            } else {
                // A load is already in progress, so its broadcast will bring the list. On a fresh
                // start only the expandable flag is recomputed, and a running expansion shows the
                // spinner.
                if (savedInstanceState == null) {
                    playlistExpandable = 
                            Playlist.isExpandable(this,
                                    R.array.Audio292451_track_types,
                                    R.array.Audio292451_track_files);
                    needRefreshAction = playlistExpandable;
                    
                }
                if (Audio292451_PlaylistManager.isExpanding(this)) {
                    showRefreshAction();
                }
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position and current track are stored before the list is rebuilt.
            savePreferences();
            expandPlaylist();
            getAudioEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.share:
            // Share text is built from the service's now-playing text as "listening to" that text,
            // followed by the uri for remote items. Without a loaded service track it falls back
            // to the playlist's current item, and if still empty to the app name. For example,
            // now-playing "Song A" on a remote item gives the listening-to text, a space, then the
            // item's uri.
            String textToShare = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String titleString = audioService.getNowPlayingText();
                if ((titleString != null) && (titleString.length() > 0)) {
                    if (! titleString.equals(getString(R.string.no_track))) {
                        titleString = getString(R.string.listening_to, titleString);
                        textToShare = titleString;
                    }
                }
                AudioItem songItem = audioService.getCurrentItem();
                if (songItem != null) {
                    if (songItem.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += songItem.uri;
                    }
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                textToShare = formatTrackText(playlist.getCurrentItem());
            }
            if (textToShare.length() == 0) {
                textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.stop:
            // The stop request goes to the service class as a start command, not as a direct call.
            if (audioService != null) {
                final Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                                null,
                                Audio292451.this,
                                audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the shuffle mode to the activity's list, then to the service's list. The second list
     * is shuffled only if its order differs from the activity's, so when both fields refer to one
     * list it is not shuffled twice. The mode is stored under PLAYLIST_MODE, where getShuffleMode
     * reads it.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderIsSame = false;
                if (playlist != null) {
                    orderIsSame = servicePlaylist.hasSameOrder(playlist);
                }
                if (! orderIsSame) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences sharedPreferences =
                getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right after sees the new
                // value.
                editor.commit();
            }
        }
        // Menu callers pass null, so only the indicator-button path shows a toast.
        if (text != null) {
            if (text.length() > 0) {
                showToast(text);
            }
        }
    }

    /**
     * Sends the repeat mode to the service and the activity's list, updates the indicator, stores
     * it under REPEAT_MODE for getRepeatMode, and shows the text if it is not empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences sharedPreferences =
                getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null) {
            if (text.length() > 0) {
                showToast(text);
            }
        }
    }
    
    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shuffle on keeps the current icon tinted with primaryColor; sequential or any other mode
     * resets the icon and tints it with dimmedColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Off uses the plain repeat icon, dimmed; all tracks uses the plain icon and ends tinted with
     * primaryColor; one track switches to the repeat-one icon, also in primaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
            case OFF:
                repeatView.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                final int secondaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatView.setColorFilter(secondaryColor);
                repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatView.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reads the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL when nothing is stored. The
     * fallback through the playlist, then the service, is reached only if no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        {
            final SharedPreferences sharedPreferences =
                    getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                shuffleMode = 
                        Playlist.ShuffleMode.valueOf(
                                sharedPreferences.getString(
                                        "PLAYLIST_MODE",
                                        Playlist.ShuffleMode.SEQUENTIAL.name()));
            }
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
     * Same lookup for REPEAT_MODE, defaulting to OFF, with the same fallback through the playlist
     * and the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        {
            final SharedPreferences sharedPreferences =
                    getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                repeatMode =
                      Playlist.RepeatMode.valueOf(
                              sharedPreferences.getString(
                                      "REPEAT_MODE",
                                      Playlist.RepeatMode.OFF.name()));
            }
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

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on the way out unless the manager is already saving it.
        if (playlistExpandable) {
            if (! Audio292451_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Clearing serviceStarted as well lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cache receiver goes and the cache service is unbound.
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cache binding and receiver are undone here, mirroring onStart.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // The blinking starts again from onServiceConnected while the service is paused.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        {
            // Dropping these references makes the next updateSeekBar look the views up again and
            // pull a fresh title from the service.
            trackTitleView = null;
            seekBar = null;
        }
        // Any spinner in the refresh action is cleared; the next onCreateOptionsMenu decides
        // again.
        hideRefreshAction();
    }
    
    @Override
    protected void onStart() {
        // Binds the player, registers the four receivers, binds the cache service and refreshes
        // the controls; each step is skipped if it is already in place, so a repeated onStart does
        // not double-register.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((! serviceBound) && (! serviceStarted)) {
            serviceStarted = true;
            // The bind intent carries a START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            final Intent newIntent =
                    new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            newIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
            bindService(newIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // The cache service keeps each track's cache state. The flag is set before binding, as
        // for the player, and onStop clears it after unbinding.
        if (! cacheBound) {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }
        
        // Runs with whatever audioService reference remains from before; onServiceConnected calls
        // it again once the binding completes.
        updateSeekBar();
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Back from the system write-settings screen: if writing is now allowed and a request is
        // pending, its storage-permission step runs with the same action and row; otherwise the
        // pending pair is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus state = Audio292451_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
        case 2:
            trackInfoView = 
                    LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Both ways of closing the info dialog clear the flag and remove the
                        // dialog, so a restored activity does not bring it back.
                        Audio292451.this.showingTrackInfo = false;
                        // The next track's info gets a fresh dialog.
                        Audio292451.this.removeDialog(2);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Audio292451.this.showingTrackInfo = false;
                        Audio292451.this.removeDialog(2);
                    }
                })
                .create();
            break;
        case 3:
            final ProgressDialog gettingProgressDialog = new ProgressDialog(this);
            dialog = gettingProgressDialog;
            gettingProgressDialog.setMessage(getString(R.string.getting_track_info));
            gettingProgressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup only when one is running; only then
            // are the item and the dialog dropped as well.
            gettingProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(3);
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
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (this.showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Swaps the refresh icon for a progress view. If the menu is not built yet, the request is
     * remembered and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Before Android 6.0 (API 23) apps need no special grant to write system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }
    
    /**
     * Stores the pending action and row, then asks the user; OK opens the system write-settings
     * screen for this app's package and expects a result with REQUEST_WRITE_SETTINGS_PERMISSION,
     * and any other button or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        this.pendingRequestCode = type;
        this.pendingRequestArg = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    final Intent settingsIntent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    settingsIntent.setData(Uri.parse("package:" + "com.jalrizo.bngjtdgjjdnme"));
                    startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }
    
    /**
     * Counts as having a radio unless the phone type is PHONE_TYPE_NONE; with no TelephonyManager
     * at all it answers true.
     */
    private boolean hasCellularRadio() {
        boolean hasCellularRadio = true;
        final TelephonyManager telephonyManager = 
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            final int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasCellularRadio = false;
            }
        }
        return hasCellularRadio;
    }
    
    private int lastRotation = -1;
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuItemEnabled) {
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
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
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
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_SET_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_SET_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }
    
    /**
     * -1 takes the primary colour from the toolbar theme's text colour, keeping the old value if
     * that theme cannot be resolved; any other value is used as is. The dimmed colour is derived
     * from the primary one, or equals it without a theme. Transport buttons and labels get
     * primaryColor, while the shuffle and repeat indicators get dimmedColor.
     */
    private void applyThemeColors(final int colorPrimary) {
        if (colorPrimary == -1) {
            final int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            primaryColor = colorPrimary;
        }
        dimmedColor = primaryColor;
        final int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            dimmedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }
        {
            final ImageView playView = (ImageView) findViewById(R.id.play);
            if (playView != null) {
                playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            final ImageView pauseView = (ImageView) findViewById(R.id.pause);
            if (pauseView != null) {
                pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            final TextView titleTextView = (TextView) findViewById(R.id.track_title);
            if (titleTextView != null) {
                titleTextView.setTextColor(primaryColor);
            }
            final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
            if (currentTimeTextView != null) {
                currentTimeTextView.setTextColor(primaryColor);
            }
            final ImageView prevView = (ImageView) findViewById(R.id.prev);
            if (prevView != null) {
                prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            final ImageView nextView = (ImageView) findViewById(R.id.next);
            if (nextView != null) {
                nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
            if (shuffleView != null) {
                shuffleView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
            }
            final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeatView != null) {
                repeatView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
            }
            final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
            if (totalTimeTextView != null) {
                totalTimeTextView.setTextColor(primaryColor);
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (trackInfoView != null) {
                    final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    {
                        final View headingRow = trackInfoView.findViewById(R.id.artist_heading);
                        final View lineView = trackInfoView.findViewById(R.id.artist_line);
                        final TextView textView = 
                                (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // The artist, album, year, station and description sections follow one
                        // rule: a null or empty text hides the heading, its line and the text, and
                        // otherwise all three are shown.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (headingRow != null) {
                                headingRow.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingRow != null) {
                                headingRow.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        final View headingRow = trackInfoView.findViewById(R.id.album_heading);
                        final View lineView = trackInfoView.findViewById(R.id.album_line);
                        final TextView textView = 
                                (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (headingRow != null) {
                                headingRow.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingRow != null) {
                                headingRow.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        final View headingRow = trackInfoView.findViewById(R.id.year_heading);
                        final View lineView = trackInfoView.findViewById(R.id.year_line);
                        final TextView textView = 
                                (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (headingRow != null) {
                                headingRow.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingRow != null) {
                                headingRow.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        final View headingRow = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView textView = 
                                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (headingRow != null) {
                                headingRow.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingRow != null) {
                                headingRow.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        final View headingRow = trackInfoView.findViewById(R.id.description_heading);
                        final View lineView = trackInfoView.findViewById(R.id.description_line);
                        final TextView textView = 
                                (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (headingRow != null) {
                                headingRow.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The saved scroll is replayed after the dialog has laid out
                                    // its content; scrolling before layout would have no content
                                    // to move.
                                    scrollView.post(new Runnable() {
                                               @Override
                                               public void run() { 
                                                   scrollView.scrollTo(0, trackInfoScrollY);
                                               } 
                                             });
                                }
                            }
                        } else {
                            if (headingRow != null) {
                                headingRow.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use MetadataFetchTask unless the uri matches lastBadHtml, in which case
            // an empty result is shown at once. Assets are read through AssetInfoTask and other
            // items through StreamMetadataTask; each result comes back through showTrackInfo.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewStatusHtml(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        final MetadataFetchTask task = new MetadataFetchTask(new Audio292451_StreamInfoListener(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    gettingTrackInfo = audioItem;
                    final TrackInfoCallback metadataListener = new Audio292451_TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(metadataListener);
                        trackInfoTask = task;
                        try {
                            final String fileName = audioItem.uri;
                            // Assets live under the playlist's folder when it has one; folder
                            // "music" and uri "a.mp3" open "music/a.mp3", while an empty or null
                            // folder opens "a.mp3".
                            final String folder = (playlist != null) ? playlist.folder : null;
                            final String filename =
                                    ((folder != null) && ! "".equals(folder))
                                            ? folder + "/" + fileName
                                            : fileName;
                            final AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (final IOException e) {
                            // If the asset cannot be opened, the pending lookup is dropped and a
                            // fallback runnable is posted to the handler instead of the task's
                            // result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio292451_TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        final StreamMetadataTask task = new StreamMetadataTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With nothing to look up, the progress dialog is removed, with a toast, on the
                // next message rather than being left open.
                if (handler != null) {
                    handler.post(new Audio292451_TrackInfoErrorToast(this));
                }
            }
        }
    }
    
    /**
     * Builds "title (album, artist, year)" using only the non-empty parts and adds the uri for
     * remote items, all wrapped in the listening_to string. Title "T", no album, artist "A" and
     * year "1999" give "T (A, 1999)". An item without a title uses its uri, or an empty text if it
     * has none.
     */
    private String formatTrackText(final AudioItem item) {
        String titleText = 
                (item != null) 
                  ? item.title 
                  : "";
        if (item != null) {
            final String titleString = item.title;
            if ((titleString != null) && (titleString.length() > 0)) {
                final String albumString = item.album;
                final String artistString = item.artist;
                final String yearString = item.year;
                final boolean hasAlbum = ((albumString != null) && (albumString.length() > 0));
                final boolean hasArtist = ((artistString != null) && (artistString.length() > 0));
                final boolean hasYear = ((yearString != null) && (yearString.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    titleText = titleString;
                    titleText += " (";
                    if (hasAlbum) {
                        titleText += albumString;
                        if (hasArtist) {
                            titleText += ", " + artistString;
                        }
                        if (hasYear) {
                            titleText += ", " + yearString;
                        }
                    } else {
                        if (hasArtist) {
                            titleText += artistString;
                            if (hasYear) {
                                titleText += ", " + yearString;
                            }
                        } else {
                            if (hasYear) {
                                titleText += yearString;
                            }
                        }
                    }
                    titleText += ")";
                }
                if (item.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += item.uri;
                }
            } else {
                final boolean hasUrl = ((item.uri != null) && (item.uri.length() > 0));
                titleText =
                      hasUrl
                          ? item.uri
                          : "";
            }
        }
        return getString(R.string.listening_to, titleText);
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        boolean handled = false;
        if (index == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
            case 1: // set as ringtone
                if (ringtoneMenuEnabled) {
                    // Without write-settings access that screen is asked for first;
                    // onActivityResult then continues with the storage permission.
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case 2: // set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;
            case 3: // set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(
                                REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_SET_ALARM, index);
                    }
                }
                break;
            case 4: // share selected track
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem songItem =
                                playlist.getItem(index);
                        if (songItem != null) {
                            String textToShare = formatTrackText(songItem);
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Showing dialog 3 triggers onPrepareDialog, which starts the lookup for
                        // this item.
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // download now
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Without a bound cache service the request goes to AudioCacheService as
                        // an intent with autoplay set; download later below sends the same request
                        // with autoplay cleared.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            final Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", 
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", 
                                    audioItem.uri);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // download later
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            final Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", 
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", 
                                    audioItem.uri);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null) {
                    if (cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14: // play track
            case 15:
                {
                    playTrack(index);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case 16: // pause track
                if ((audioService != null) && (playlist != null)) {
                    // Pause, and stop below, act only on the row that is the service's current
                    // track of this playlist; autoplay is cleared before the request.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent =
                                new Intent(audioService.getPauseAction(),
                                        null,
                                        Audio292451.this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop track
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent =
                                new Intent(audioService.getStopAction(),
                                        null,
                                        Audio292451.this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // reset track position
                boolean redraw = false;
                // On the current row of the playing list the player seeks to 0 and the cached
                // progress is zeroed; on any other row only the cached progress is zeroed, and
                // only when the cache service is bound. The rows are redrawn after either change.
                if ((audioService != null) && (playlist != null)) {
                    final boolean isPlayingPlaylist = 
                            playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        redraw = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            redraw = true;
                        }
                    }
                    if (redraw) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a bound cache service the delete request goes to
                        // AudioCacheService as an intent.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent intent =
                                    new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", 
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        }
        return handled;
    }
    
    /**
     * Makes the row current, gives the service this list and sends a play request with the row
     * index. The item is taken from the adapter, so without an adapter or an item at that row
     * nothing plays. The title label is reset so updateSeekBar fetches the new now-playing text,
     * and the service is bound with the same intent if it is not bound yet.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter =
                  (PlaylistAdapter) 
                      recyclerView.getAdapter();
        final AudioItem item =
                  (adapter != null)
                      ? adapter.getItem(index)
                      : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                Audio292451.this,
                                audioService.getClass());
                intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (! serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    
    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row
     * holds an item, that it is not a live stream and, for ringtones, that the device has a
     * cellular radio. Each failure shows its own toast; otherwise SetRingtoneService receives the
     * item, the playlist folder and the sound type.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSetTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if ((! hasCellularRadio()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            final Intent setRingtoneIntent =
                                    new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                    "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", 
                                    audioItem);
                            setRingtoneIntent.putExtra(
                                    "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", 
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSetTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeName(final int ringtoneType) {
        String setTypeName = null;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            setTypeName = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            setTypeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            setTypeName = getString(R.string.notification_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return setTypeName;
    }
    
    /**
     * Stores, in this activity's private preferences, the first fully visible row as listIndex
     * plus the list's player state and current track. NO_POSITION, as with an empty list, is
     * stored as row 0. refreshPlaylistAdapter reads listIndex back.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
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
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play gives the service this list and asks it to play the list's current index, or
            // index 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio292451.this,
                            audioService.getClass()
                          );
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                        new Intent(audioService.getPauseAction(),
                        null,
                        Audio292451.this,
                        audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                        new Intent(audioService.getStopAction(),
                        null,
                        Audio292451.this,
                        audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this list; otherwise only the
                // list's own current index moves and the rows are redrawn, with nothing played.
                if (isPlayingPlaylist()) {
                    startService(
                        new Intent(audioService.getPreviousAction(),
                        null,
                        Audio292451.this,
                        audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(
                        new Intent(audioService.getNextAction(),
                        null,
                        Audio292451.this,
                        audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffled and announces the new mode.
                final Playlist.ShuffleMode mode = getShuffleMode();
                Playlist.ShuffleMode newMode;
                String text = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(newMode, text);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles off, one track, all tracks, then back to off, with a toast for
                // each step.
                final Playlist.RepeatMode mode = getRepeatMode();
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
     * Builds an empty-source playlist with the current modes and places it in the manager's static
     * slot, then asks the manager to expand the resource arrays and save the result to the JSON
     * file. The spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        final Intent intent =
                new Intent("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio292451_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292451/playlist_775021_703316_292451";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio292451_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio292451_track_files);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio292451_track_titles);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio292451_track_descriptions);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio292451_track_types);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292451_playlist.json");
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    
    /**
     * Creates the adapter the first time and afterwards only swaps its list, then scrolls to the
     * stored listIndex. A pending refresh starts track 0 if the service is stopped, or paused on a
     * different playlist; a paused service on this same list is left paused. Each call also
     * restarts the cache refresh.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this,
                                this,
                                Audio292451.this,
                                playlist,
                                R.layout.audio_list_row_audio292451));
            } else {
                final PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending && (playlist != null) && (audioService != null)) {
                final boolean isSamePlaylist = 
                        playlist.isSameAs(audioService.getPlaylist());
                if (((audioService.isStopped())
                        || ((audioService.isPaused()) && (! isSamePlaylist)))) {
                    playTrack(0);
                }
                refreshPending = false;
            }
            // The new playlist's rows get their cache states.
            startCacheRefreshTask();
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button shows only when the player is playing and the playing list is this one;
        // otherwise the play button shows, so exactly one of the two is visible.
        final boolean showPauseButton =
                isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The list goes to the manager through its static slot, while the intent carries only the file
     * name; the slot is filled before the service is started.
     */
    private void savePlaylist() {
        final Intent intent =
                new Intent("com.jalrizo.bngjtdgjjdnme.Audio292451.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio292451_PlaylistManager.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME",
                "Audio292451_playlist.json");
        Audio292451_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
}
