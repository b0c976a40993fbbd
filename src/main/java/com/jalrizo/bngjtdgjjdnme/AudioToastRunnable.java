/*
 * Runnable that replaces the activity's dialog 3 with a long toast reporting that track
 * information could not be obtained.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class AudioToastRunnable implements Runnable {

    AudioToastRunnable(Audio292532 audio) {
        this.activity = audio;
    }

    final Audio292532 activity;

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
