/*
 * Runnable that closes dialog 3 on the given Audio292522, then shows a long toast saying track
 * info could not be fetched.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class ErrorToastRunnable
implements Runnable
{
	final Audio292522 audio;
	
	ErrorToastRunnable(Audio292522 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
			.show();
	}
}
