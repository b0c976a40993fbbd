package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292485_TrackInfoErrorToast
	implements Runnable
{

	Audio292485_TrackInfoErrorToast(Audio292485 audio292485)
	{
		outer = audio292485;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG; dialog 3 is removed before the toast is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio292485 outer;
}
