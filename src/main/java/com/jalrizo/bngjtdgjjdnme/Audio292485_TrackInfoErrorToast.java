package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292485_TrackInfoErrorToast
	implements Runnable
{

	Audio292485_TrackInfoErrorToast(Audio292485 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is removed before the toast is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio292485 outer;
}
