package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio292530 owner;

	TrackInfoErrorRunnable(Audio292530 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
