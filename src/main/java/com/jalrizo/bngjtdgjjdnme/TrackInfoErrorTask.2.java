package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, using the owner as the Context.
 */
final class TrackInfoErrorTask implements Runnable {

	private final Audio292523 owner;
	
	TrackInfoErrorTask(Audio292523 owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.removeDialog(3);
		
		// Tell the user it didn't work
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
