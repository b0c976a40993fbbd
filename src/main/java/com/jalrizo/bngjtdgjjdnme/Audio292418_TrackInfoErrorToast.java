package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292418_TrackInfoErrorToast implements Runnable {

	final Audio292418 audio;

    Audio292418_TrackInfoErrorToast(Audio292418 audio)
    {
    	this.audio = audio;
    }

    @Override
	public final void run()
	{
        // Removes the getting-track-info dialog and reports the failure in a long toast.
        audio.removeDialog(Audio292418.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
