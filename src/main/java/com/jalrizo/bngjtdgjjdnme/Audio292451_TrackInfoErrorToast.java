/*
 * Ends a failed lookup by removing dialog 3 from the owner, then showing a long
 * unable-to-get-track-info toast.
 */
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
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
