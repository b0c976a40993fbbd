package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of track info.
 */
final class Audio292431_TrackInfoErrorToast implements Runnable {

	final Audio292431 this$0;

	Audio292431_TrackInfoErrorToast(Audio292431 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
