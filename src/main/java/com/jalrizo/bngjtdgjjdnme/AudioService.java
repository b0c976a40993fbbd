package com.jalrizo.bngjtdgjjdnme;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service that every audio screen binds to (skeleton: the API lands first, the
 * playback follows).
 */
public class AudioService extends Service {
    /** The playback states, sent by name in the STATE extra of STATE_CHANGED. */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /** Consecutive playback errors; the screens clear it before each command they send. */
    public int startIndex;

    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;
    private String nowPlayingText = "";

    public final String getPlayAction() {
        return "com.jalrizo.bngjtdgjjdnme.audio.action.PLAY";
    }

    public final String getPauseAction() {
        return "com.jalrizo.bngjtdgjjdnme.audio.action.PAUSE";
    }

    public final String getStopAction() {
        return "com.jalrizo.bngjtdgjjdnme.audio.action.STOP";
    }

    public final String getNextAction() {
        return "com.jalrizo.bngjtdgjjdnme.audio.action.NEXT";
    }

    public final String getPreviousAction() {
        return "com.jalrizo.bngjtdgjjdnme.audio.action.PREVIOUS";
    }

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

    public final boolean isStreaming() {
        return false;
    }

    public final boolean hasTrack() {
        return false;
    }

    public final int getPosition() {
        return -1;
    }

    public final int getDuration() {
        return -1;
    }

    public final void seekTo(int position) {
    }

    public final String getNowPlayingText() {
        return nowPlayingText;
    }

    public final void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
