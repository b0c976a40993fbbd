/*
 * Runnable that removes dialog 3 from its Audio292431, then shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292431_TrackInfoErrorToast implements Runnable {

	final Audio292431 audio;

	Audio292431_TrackInfoErrorToast(Audio292431 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
