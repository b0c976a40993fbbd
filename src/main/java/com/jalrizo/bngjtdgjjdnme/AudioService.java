package com.jalrizo.bngjtdgjjdnme;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * The playback service that every audio screen binds to.
 *
 * A screen binds with the action com.jalrizo.bngjtdgjjdnme.audio.action.START, hands the service
 * its playlist (setPlaylist) and then sends it the intents named by getPlayAction(),
 * getPauseAction(), getStopAction(), getNextAction() and getPreviousAction(). The play intent may
 * carry the TRACK_INDEX and PLAYER_TYPE extras.
 *
 * The service plays the playlist's current track with one MediaPlayer: an asset through its
 * AssetFileDescriptor, a track that AudioCacheService holds as a finished download from its
 * file, and any other track, a remote file or a live stream, by its URL. At the end of a track
 * it moves on as the playlist's repeat and shuffle modes say. The now-playing text is the
 * track's title, or for a live stream the song its server's status page names. Every change is
 * broadcast (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR)
 * with the extras the screens read.
 *
 * A track that comes over the network and fails is tried again after a short delay, up to
 * MAX_RETRIES times in a row; startIndex counts those failures and setAutoPlay(false) calls a
 * pending retry off. The screens clear both before each command they send.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** The playback states, sent by name in the STATE extra of STATE_CHANGED. */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.jalrizo.bngjtdgjjdnme.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.jalrizo.bngjtdgjjdnme.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.jalrizo.bngjtdgjjdnme.audio.action.STOP";
    private static final String ACTION_NEXT = "com.jalrizo.bngjtdgjjdnme.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.jalrizo.bngjtdgjjdnme.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED =
            "com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.jalrizo.bngjtdgjjdnme.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.jalrizo.bngjtdgjjdnme.extra.CURRENT_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE";

    /** Failures in a row after which a network track is no longer tried again. */
    static final int MAX_RETRIES = 3;
    /** Delay before a failed network track is tried again. */
    static final long RETRY_DELAY_MILLIS = 2000;
    /** Interval of the POSITION_CHANGED broadcasts while playing. */
    static final long POSITION_INTERVAL_MILLIS = 1000;
    /** Interval of the reads of a live stream's status page while it plays. */
    static final long METADATA_INTERVAL_MILLIS = 30000;

    /**
     * Failures in a row of the current track. The screens set it to 0 before each command; a track
     * that starts playing clears it too.
     */
    public int startIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaPlayer player;
    private Playlist playlist;
    /** The track the player holds, or held last. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private PlayerType playerType = PlayerType.STREAM;
    private String nowPlayingText = "";
    /** True once the player has prepared the current track. */
    private boolean prepared;
    /** True if the current track comes over the network rather than from an asset or a file. */
    private boolean streaming;
    /** True if a pause arrived while the track was being prepared. */
    private boolean pauseWhenPrepared;
    /** True while a failed track waits to be tried again. */
    private boolean autoPlay;

    /** The download cache, while bound. */
    private CacheBinding cache;
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cache = (CacheBinding) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cache = null;
        }
    };

    private final Runnable retryTask = new Runnable() {
        @Override
        public final void run() {
            if (autoPlay) {
                autoPlay = false;
                startTrack();
            }
        }
    };

    private final Runnable positionTask = new Runnable() {
        @Override
        public final void run() {
            if ((state == PlaybackState.Playing) && prepared) {
                sendPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * While a live stream plays, reads its server's status page now and then; the song it names
     * becomes the now-playing text. A page that can't be read leaves the text as it is.
     */
    private final Runnable metadataTask = new Runnable() {
        @Override
        public final void run() {
            final AudioItem item = currentItem;
            if ((state != PlaybackState.Playing) || (item == null) || !item.type.isLiveStream()) {
                return;
            }
            new MetadataFetchTask(new MetadataFetchTask.Listener() {
                @Override
                public void onResult(StreamInfo streamInfo) {
                    String song = streamInfo.getSongTitle();
                    if ((item == currentItem) && (song != null) && (song.length() > 0) &&
                            !song.equals(nowPlayingText)) {
                        setNowPlayingText(song);
                    }
                }

                @Override
                public void onError(String errorMessage, int errorCode) {
                }
            }).execute(item.uri);
            handler.postDelayed(this, METADATA_INTERVAL_MILLIS);
        }
    };

    ////////////////////////////////////////////////////////////////////
    // ACTIONS
    ////////////////////////////////////////////////////////////////////

    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    public final String getStopAction() {
        return ACTION_STOP;
    }

    public final String getNextAction() {
        return ACTION_NEXT;
    }

    public final String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    ////////////////////////////////////////////////////////////////////
    // STATE
    ////////////////////////////////////////////////////////////////////

    public final PlaybackState getState() {
        return state;
    }

    public final boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public final boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public final boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return true if the current track comes over the network (a remote file or a live stream
     * by its URL), false for an asset or a cached file
     */
    public final boolean isStreaming() {
        return streaming;
    }

    /**
     * @return true if the player holds a prepared track, so that its position and duration count
     */
    public final boolean hasTrack() {
        return prepared;
    }

    /**
     * @return the playing position in milliseconds, or -1 with no prepared track
     */
    public final int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the track's length in milliseconds, or -1 with no prepared track or for a live
     * stream
     */
    public final int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        return (duration > 0) ? duration : -1;
    }

    /**
     * Moves the prepared track to a position and broadcasts it.
     * @param position The position in milliseconds
     */
    public final void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            sendPosition(position);
        }
    }

    /**
     * @return the text that names what plays: the current track's title
     */
    public final String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Turns the automatic retry of a failed network track on or off. Off also calls off a retry
     * that is waiting.
     */
    public final void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            handler.removeCallbacks(retryTask);
        }
    }

    ////////////////////////////////////////////////////////////////////
    // PLAYLIST
    ////////////////////////////////////////////////////////////////////

    public final Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist. A track that is playing plays on; the next command works on
     * the new list, whose playerState follows the service from now on.
     */
    public final void setPlaylist(Playlist playlist) {
        if ((this.playlist != null) && (this.playlist != playlist)) {
            this.playlist.playerState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * @return the track the player holds; with none yet, the playlist's current track
     */
    public final AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public final Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public final void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public final Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    ////////////////////////////////////////////////////////////////////
    // SERVICE
    ////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        readPlayerType(intent);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            readPlayerType(intent);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
            else if (ACTION_PAUSE.equals(action)) {
                pause();
            }
            else if (ACTION_STOP.equals(action)) {
                stop();
            }
            else if (ACTION_NEXT.equals(action)) {
                next();
            }
            else if (ACTION_PREVIOUS.equals(action)) {
                previous();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache tells which tracks are downloaded, so they play from their files
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(retryTask);
        handler.removeCallbacks(positionTask);
        releasePlayer();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * @return the file of a finished download of the track, or null
     */
    private File getCachedFile(AudioItem item) {
        if ((cache != null) && cache.isCached(item.uri)) {
            String path = cache.getPath(item.uri);
            if ((path != null) && (path.length() > 0) && new File(path).isFile()) {
                return new File(path);
            }
        }
        return null;
    }

    private void readPlayerType(Intent intent) {
        if ((intent != null) && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            PlayerType[] types = PlayerType.values();
            playerType = ((type >= 0) && (type < types.length)) ? types[type] : PlayerType.STREAM;
        }
    }

    ////////////////////////////////////////////////////////////////////
    // COMMANDS
    ////////////////////////////////////////////////////////////////////

    /**
     * Plays the track at an index of the playlist, or its current track for -1. A track that is
     * paused on resumes; one that already plays goes on.
     */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = playlist.getCurrentItem();
        boolean sameTrack = (player != null) && (item != null) && AudioItem.areSame(item, currentItem);
        if (sameTrack && (state == PlaybackState.Paused)) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            }
            else {
                // Paused while preparing: start once prepared
                pauseWhenPrepared = false;
                setState(PlaybackState.Preparing);
            }
        }
        else if (!sameTrack || (state == PlaybackState.Stopped)) {
            startTrack();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Stops and releases the player. The service then ends once no screen is bound to it.
     */
    private void stop() {
        handler.removeCallbacks(retryTask);
        autoPlay = false;
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    private void next() {
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            changeTrack();
        }
    }

    private void previous() {
        if ((playlist != null) && playlist.previous()) {
            changeTrack();
        }
    }

    /**
     * After next or previous: plays the new current track unless stopped, when only the change is
     * told.
     */
    private void changeTrack() {
        if (state == PlaybackState.Stopped) {
            sendTrackChanged();
        }
        else {
            startTrack();
        }
    }

    ////////////////////////////////////////////////////////////////////
    // PLAYER
    ////////////////////////////////////////////////////////////////////

    /**
     * Prepares the playlist's current track in a new player; it starts once prepared.
     */
    private void startTrack() {
        handler.removeCallbacks(retryTask);
        releasePlayer();
        currentItem = (playlist != null) ? playlist.getCurrentItem() : null;
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        setNowPlayingText(currentItem.title);
        sendTrackChanged();
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                streaming = false;
                AssetFileDescriptor afd = getAssets().openFd(currentItem.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                }
                finally {
                    afd.close();
                }
            }
            else {
                File file = getCachedFile(currentItem);
                streaming = (file == null);
                player.setDataSource(streaming ? currentItem.uri : file.getPath());
            }
            player.prepareAsync();
        }
        catch (IOException e) {
            fail(e.getMessage());
        }
        catch (RuntimeException e) {
            fail(e.getMessage());
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTask);
        handler.removeCallbacks(metadataTask);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        pauseWhenPrepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        startIndex = 0;
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
        }
        else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if ((currentItem != null) && currentItem.type.isLiveStream()) {
            // A live stream has no end: it dropped, so it is tried again
            fail(getString(R.string.audio_service_stream_ended));
        }
        else if ((playlist != null) && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            startTrack();
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(null);
        }
        // Handled, so no completion follows
        return true;
    }

    /**
     * A track failed: stops, counts the failure, tells the screens, and tries a network track
     * again while the failures in a row stay within MAX_RETRIES.
     */
    private void fail(String message) {
        String title = (currentItem != null) ? currentItem.title : "";
        String text = getString(R.string.audio_service_error, title);
        if ((message != null) && (message.length() > 0)) {
            text = text + ": " + message;
        }
        boolean retry = streaming;
        releasePlayer();
        startIndex++;
        setState(PlaybackState.Stopped);
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, text);
        sendBroadcast(broadcast);
        if (retry && (startIndex <= MAX_RETRIES)) {
            autoPlay = true;
            handler.postDelayed(retryTask, RETRY_DELAY_MILLIS);
        }
    }

    ////////////////////////////////////////////////////////////////////
    // BROADCASTS
    ////////////////////////////////////////////////////////////////////

    private Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        return broadcast;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcast.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(broadcast);

        handler.removeCallbacks(positionTask);
        handler.removeCallbacks(metadataTask);
        if (newState == PlaybackState.Playing) {
            handler.post(positionTask);
            handler.post(metadataTask);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = (text != null) ? text : "";
        Intent broadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        sendBroadcast(broadcast);
    }

    private void sendTrackChanged() {
        Intent broadcast = newBroadcast(BROADCAST_TRACK_CHANGED);
        broadcast.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : -1);
        broadcast.putExtra(EXTRA_CURRENT_ITEM,
                (playlist != null) ? playlist.getCurrentItem() : currentItem);
        sendBroadcast(broadcast);
    }

    private void sendPosition(int position) {
        Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
        broadcast.putExtra(EXTRA_SEEK_POSITION, position);
        sendBroadcast(broadcast);
    }
}
