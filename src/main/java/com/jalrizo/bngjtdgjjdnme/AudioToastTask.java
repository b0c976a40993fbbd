/*
 * Removes the owner's dialog 3, then shows a long toast saying the track info could not be
 * fetched.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class AudioToastTask implements Runnable {
	
	final private Audio292437 owner;

	AudioToastTask(final Audio292437 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// dismiss the task Dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}
}
