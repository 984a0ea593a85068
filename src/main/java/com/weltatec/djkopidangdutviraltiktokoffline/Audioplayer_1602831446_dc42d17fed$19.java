package com.weltatec.djkopidangdutviraltiktokoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audioplayer_1602831446_dc42d17fed$19 implements Runnable
{
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

private final Audioplayer_1602831446_dc42d17fed this$0;
Audioplayer_1602831446_dc42d17fed$19( Audioplayer_1602831446_dc42d17fed this$0 )
{
this.this$0 = this$0;
}
}
