/*
 * Runnable that removes dialog 3 from its Audio292449 and shows the unable-to-get-track-info
 * string as a long toast.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.widget.Toast;

final class Audio292449_TrackInfoErrorToast implements Runnable
{
	final Audio292449	owner;

	Audio292449_TrackInfoErrorToast(
		Audio292449	_owner)
	{
		owner	= _owner;
	}

	@Override
	public final void run()
	{
		// 3: track-info progress dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
