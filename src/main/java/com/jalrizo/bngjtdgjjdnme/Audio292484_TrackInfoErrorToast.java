/*
 * Removes dialog 3 on the enclosing Audio292484, then shows unable_to_get_track_info as a long
 * toast. No track info field is changed.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292484_TrackInfoErrorToast implements Runnable {
    final Audio292484 audio;
    
    Audio292484_TrackInfoErrorToast(final Audio292484 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
