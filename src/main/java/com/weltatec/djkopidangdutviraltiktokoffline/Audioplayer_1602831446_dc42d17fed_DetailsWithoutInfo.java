/*
 * Run through the screen's onScreen when Last.fm answered but knew no such track. It closes the
 * lookup dialog and reopens the details from the captured track alone.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

/**
 * Shows the track details with no artist information. Every artist field and the URL are set to
 * empty strings.
 */
final class Audioplayer_1602831446_dc42d17fed_DetailsWithoutInfo implements Runnable
{
	@Override
	public final void run()
	{
		activity.removeDialog(PlayerScreen.DIALOG_LOOKUP);
		Audioplayer_1602831446_dc42d17fed.finishTrackLookup( activity );
		// Called before the fields are filled here, whereas the artist-info listener calls it
		// after refreshTrackInfo.
		Audioplayer_1602831446_dc42d17fed.resetTrackLookup( activity );
		activity.detailTitle = track.title;
		activity.detailArtistName = "";
		activity.detailArtistSummary = "";
		activity.detailArtistImageUrl = "";
		activity.detailUrl = "";
		activity.detailArtist = track.artist;
		Audioplayer_1602831446_dc42d17fed.refreshTrackInfo( activity );
		// Ready is set only after the text is rebuilt, and because the old details dialog was
		// already dropped, showDialog builds it from that text.
		activity.detailsReady = true;
		activity.showDialog(PlayerScreen.DIALOG_DETAILS);
	}

private final Audioplayer_1602831446_dc42d17fed activity;
private final AudioItem track;
Audioplayer_1602831446_dc42d17fed_DetailsWithoutInfo( Audioplayer_1602831446_dc42d17fed activity, AudioItem audioitem )
{
this.activity = activity;
track = audioitem;
}
}
