package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

/**
 * Removes the track information progress dialog and displays a toast
 * saying that the information on the track could not be obtained.
 */
final class TrackInfoErrorToast implements Runnable {
	final Audio292490 owner;
	TrackInfoErrorToast(Audio292490 o) { owner = o; }
	@Override
	public final void run() {
		// The progress dialog is removed first so that it does not stay open behind the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
