package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

/**
 * Runnable to show a message of track info error
 * 
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio292531 activity;
	
	TrackInfoErrorRunnable(Audio292531 activity) {
		this.activity = activity;
	}
	
	/**
	* @see java.lang.Runnable#run()
	*/
	@Override
	public final void run() {
		// Only dismisses dialog 3 and shows the toast; no track fields are changed.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
