/*
 * Removes dialog 3 and shows the long unable_to_get_track_info toast. The stream listener runs it
 * when a lookup fails.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292462_TrackInfoErrorToast implements Runnable {
	final Audio292462 owner;
	
	Audio292462_TrackInfoErrorToast(Audio292462 owner) {
		
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
