/*
 * Removes dialog 3, then shows a long toast that the track info could not be obtained, using the
 * activity as context.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292521_TrackInfoErrorToast implements Runnable {
	
	final Audio292521 audio;

	Audio292521_TrackInfoErrorToast (final Audio292521 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText (audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
