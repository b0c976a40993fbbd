package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292419_TrackInfoErrorToast implements Runnable {

	final Audio292419 audio;

    Audio292419_TrackInfoErrorToast(Audio292419 audio)
    {
    	this.audio = audio;
    }

    @Override
	public final void run()
	{
        // Removes dialog 3 and reports the failure in a long toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
