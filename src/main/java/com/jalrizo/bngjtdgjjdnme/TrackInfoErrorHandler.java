/*
 * Ends a track-info lookup that produced nothing: run removes the activity's dialog 3 and shows a
 * long toast with the unable_to_get_track_info string.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

@SuppressWarnings("ucd")
final class TrackInfoErrorHandler implements Runnable {
	//================================================================================
	// Properties
	//================================================================================
	final Audio292420 activity;

	//================================================================================
	// Constructor
	//================================================================================
	TrackInfoErrorHandler(Audio292420 activity) {
		this.activity = activity;
	}

	//================================================================================
	// Methods from Runnable
	//================================================================================
	@Override
	public final void run() {
		// removeDialog also drops the dialog's saved state, so the next showDialog(3) builds it
		// anew.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
