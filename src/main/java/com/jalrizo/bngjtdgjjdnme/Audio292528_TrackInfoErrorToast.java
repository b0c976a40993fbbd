package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292528_TrackInfoErrorToast implements Runnable {final Audio292528 outer;

@Override
public final void run() {
    outer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
}

Audio292528_TrackInfoErrorToast(Audio292528 audio292528) {
	outer = audio292528;
}
}
