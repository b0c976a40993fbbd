/*
 * Ends a failed lookup on the owner's screen by removing dialog 3, then showing a long
 * unable-to-get-track-info toast with the owner as Context.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292444_TrackInfoErrorToast implements Runnable {
    final Audio292444 audio;

    Audio292444_TrackInfoErrorToast(Audio292444 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // 3: loading dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
