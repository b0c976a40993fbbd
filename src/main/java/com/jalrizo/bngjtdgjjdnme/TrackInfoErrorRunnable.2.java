package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

/**
 * Displays track info load error toast
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	private final Audio292526 audio;
	
	TrackInfoErrorRunnable(
		Audio292526 audio ) {
		this.audio = audio;
	}
	
	@Override
	public final void run () {
	        // Dismisses removeDialog(3) and shows the error as a long toast.
	        audio.removeDialog(3);
	        Toast.makeText(
	            audio,
	            R.string.unable_to_get_track_info,
	            Toast.LENGTH_LONG ).show();
	}
}
