/*
 * Used when a track-info lookup fails, as the stream info listener's onError runs it directly:
 * removes dialog 3, then shows unable_to_get_track_info as a long toast.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

/**
 * Toasts that the track info could not be obtained.
 */
final class Audio292487_TrackInfoErrorToast implements Runnable {
    final Audio292487 audio;

    Audio292487_TrackInfoErrorToast(Audio292487 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
