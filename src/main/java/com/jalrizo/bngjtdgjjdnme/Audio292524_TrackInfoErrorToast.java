/*
 * Clears dialog 3 from the owner, then shows the unable_to_get_track_info string as a long toast
 * in the owner's context.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292524_TrackInfoErrorToast implements Runnable {
	final Audio292524 owner;
	
	Audio292524_TrackInfoErrorToast(Audio292524 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
