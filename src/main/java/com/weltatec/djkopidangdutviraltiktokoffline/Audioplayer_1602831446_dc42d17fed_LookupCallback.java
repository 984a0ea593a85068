/*
 * Receives the first Last.fm answer for one track and passes it to the screen's static dispatcher,
 * which chooses the next step.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

/**
 * Hands LastFM track info for the captured track to the player, and keeps the message from some
 * errors.
 */
final class Audioplayer_1602831446_dc42d17fed_LookupCallback implements LastFMWebService.LastFMWebServiceCallback
{
	@Override
	public final void onTrackInfo( TrackInfo theTrackInfo )
	{
		// A null info is passed on unchanged; the screen then tells a track it does not know from
		// a request that failed.
		Audioplayer_1602831446_dc42d17fed.onTrackLookupResult( activity, track, theTrackInfo );
	}
	
	@Override
	public final void onError( String theMessage, int theErrorCode )
	{
		// Only codes -3 and -1 store the message on the player. Other error codes are dropped.
		if ( theErrorCode == -3 || theErrorCode == -1 )
		{
			activity.errorMessage = theMessage;
		}
	}

private final Audioplayer_1602831446_dc42d17fed activity;
private final AudioItem track;
Audioplayer_1602831446_dc42d17fed_LookupCallback( Audioplayer_1602831446_dc42d17fed activity, AudioItem audioitem )
{
this.activity = activity;
track = audioitem;
}
}
