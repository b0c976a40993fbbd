/*
 * Runnable that removes dialog 3 from its Audio292457 and shows the unable-to-get-track-info
 * string as a long toast.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292457_TrackInfoErrorToast implements Runnable {

	final Audio292457 owner;

	Audio292457_TrackInfoErrorToast(Audio292457 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// dialog 3: track info progress
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
