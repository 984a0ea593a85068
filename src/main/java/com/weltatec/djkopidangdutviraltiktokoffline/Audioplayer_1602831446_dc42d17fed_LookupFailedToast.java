/*
 * Runs when the lookup got no answer, ending it with a message instead of the details dialog.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audioplayer_1602831446_dc42d17fed_LookupFailedToast implements Runnable
{
	@Override
	public final void run()
	{
		// removeDialog also forgets the dialog, so the next lookup builds a fresh one.
		activity.removeDialog(PlayerScreen.DIALOG_LOOKUP);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

private final Audioplayer_1602831446_dc42d17fed activity;
Audioplayer_1602831446_dc42d17fed_LookupFailedToast( Audioplayer_1602831446_dc42d17fed activity )
{
this.activity = activity;
}
}
