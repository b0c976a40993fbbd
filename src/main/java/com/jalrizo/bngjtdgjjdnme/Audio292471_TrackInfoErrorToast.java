/*
 * Removes dialog 3 from Audio292471, then shows a long toast saying track info could not be got,
 * with the activity as its Context.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292471_TrackInfoErrorToast implements Runnable {
    final Audio292471 outer;

    Audio292471_TrackInfoErrorToast(Audio292471 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
