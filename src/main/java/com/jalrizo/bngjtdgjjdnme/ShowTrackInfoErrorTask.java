/*
 * A Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
	final Audio292486 owner;
	ShowTrackInfoErrorTask(final Audio292486 owner) { 
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
