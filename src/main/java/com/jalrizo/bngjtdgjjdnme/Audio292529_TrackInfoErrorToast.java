/*
 * Removes dialog 3, then shows a long toast that the track info could not be obtained, using the
 * activity as context.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292529_TrackInfoErrorToast implements Runnable {
	final Audio292529 activity;

	Audio292529_TrackInfoErrorToast(Audio292529 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
