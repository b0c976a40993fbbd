/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	TrackInfoFailedRunnable(final Audio292488 audio)
	{
		this.audio = audio;
	}
	final Audio292488 audio;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
