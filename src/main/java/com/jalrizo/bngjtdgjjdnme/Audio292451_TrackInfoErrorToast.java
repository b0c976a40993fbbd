package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292451_TrackInfoErrorToast implements Runnable {

    final Audio292451 owner;
    Audio292451_TrackInfoErrorToast(Audio292451 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
