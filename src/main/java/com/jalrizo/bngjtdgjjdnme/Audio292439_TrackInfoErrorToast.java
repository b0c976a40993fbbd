/*
 * Runnable that removes dialog 3 from its Audio292439 and shows the unable-to-get-track-info
 * string as a long toast.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292439_TrackInfoErrorToast implements Runnable {
	
    final Audio292439 outer;

	Audio292439_TrackInfoErrorToast(Audio292439 audio) {
		super();
		outer = audio;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
