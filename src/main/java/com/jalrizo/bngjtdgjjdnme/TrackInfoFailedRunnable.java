package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	TrackInfoFailedRunnable(final Audio292488 activity)
	{
		this.outer = activity;
	}
	final Audio292488 outer;

	@Override
	public final void run()
	{
		// Only removes dialog 3 and shows a toast; the stored track info fields are left
		// unchanged.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
