/*
 * Closes dialog 3 on Audio292468, then shows a long toast with the activity as its Context.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292468_TrackInfoErrorToast implements Runnable {

	final Audio292468 owner;
	
	Audio292468_TrackInfoErrorToast(Audio292468 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// dialog 3: track info progress
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
