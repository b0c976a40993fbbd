package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a long toast. The owner's track info fields are left
 * unchanged.
 */
final class TrackInfoFailedRunnable implements Runnable {

	final Audio292489 owner;
	
	TrackInfoFailedRunnable(Audio292489 owner){
		this.owner = owner;
	}
	
  @Override
	public final void run() {
    // Dialog 3: track info progress
    owner.removeDialog(3);
    
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
