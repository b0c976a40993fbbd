package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio292481 activity;
	
	TrackInfoErrorTask(Audio292481 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Must run on the UI thread. It closes dialog 3 so the toast is not left behind it.
		activity.removeDialog(3);  // the getting-track-info progress dialog
		Toast.makeText(activity,   // Generic error message, could be anything
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
