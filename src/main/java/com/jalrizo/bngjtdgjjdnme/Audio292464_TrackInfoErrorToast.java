/*
 * Removes dialog 3 and shows the long unable_to_get_track_info toast on the activity. It runs when
 * a stream lookup fails.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292464_TrackInfoErrorToast implements Runnable {
	final Audio292464 activity;

	Audio292464_TrackInfoErrorToast(final Audio292464 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
