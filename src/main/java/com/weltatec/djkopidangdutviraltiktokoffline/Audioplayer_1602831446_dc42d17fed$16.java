package com.weltatec.djkopidangdutviraltiktokoffline;

/**
 * Hands LastFM track info for the captured track to the player, and keeps the message from some
 * errors.
 */
final class Audioplayer_1602831446_dc42d17fed$16 implements LastFMWebService.LastFMWebServiceCallback
{
	@Override
	public final void onTrackInfo( TrackInfo theTrackInfo )
	{
		Audioplayer_1602831446_dc42d17fed.access$3200( this$0, track, theTrackInfo );
	}
	
	@Override
	public final void onError( String theMessage, int theErrorCode )
	{
		// Only codes -3 and -1 store the message on the player. Other error codes are dropped.
		if ( theErrorCode == -3 || theErrorCode == -1 )
		{
			this$0.errorMessage = theMessage;
		}
	}

private final Audioplayer_1602831446_dc42d17fed this$0;
private final AudioItem track;
Audioplayer_1602831446_dc42d17fed$16( Audioplayer_1602831446_dc42d17fed this$0, AudioItem audioitem )
{
this.this$0 = this$0;
track = audioitem;
}
}
