/*
 * Ends a failed track-info lookup on the host: dismisses dialog 3, then shows a long
 * unable-to-get-track-info toast.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
    final Audio292429 host;

    ShowTrackInfoError(Audio292429 host) {
        super();
        this.host = host;
    }

    @Override
    public final void run() {
        this.host.removeDialog(3);
        Toast.makeText(this.host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
