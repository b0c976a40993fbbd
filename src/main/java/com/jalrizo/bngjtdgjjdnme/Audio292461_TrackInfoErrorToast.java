package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292461_TrackInfoErrorToast implements Runnable {
	final Audio292461 this$0;

	Audio292461_TrackInfoErrorToast(Audio292461 audio292461) {
		this$0 = audio292461;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
