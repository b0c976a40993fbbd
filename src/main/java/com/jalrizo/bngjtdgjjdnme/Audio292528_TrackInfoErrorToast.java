/*
 * Removes dialog 3 on the outer Audio292528 and shows unable_to_get_track_info as a long toast,
 * without touching metadataTask or pendingItem.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292528_TrackInfoErrorToast implements Runnable {final Audio292528 outer;

@Override
public final void run() {
    outer.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

Audio292528_TrackInfoErrorToast(Audio292528 audio) {
	outer = audio;
}
}
