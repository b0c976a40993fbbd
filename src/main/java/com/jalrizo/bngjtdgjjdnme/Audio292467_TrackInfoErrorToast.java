/*
 * Closes dialog 3 of the given Audio292467 and shows a long unable-to-get-track-info toast.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292467_TrackInfoErrorToast implements Runnable {
	final Audio292467 audio;
	
	Audio292467_TrackInfoErrorToast(Audio292467 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// The activity itself serves as the toast's Context.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
