/*
 * Last step of the Last.fm lookup: receives the artist info, fills the screen's detail fields from
 * it and from the captured track, and reopens the details dialog.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

final class Audioplayer_1602831446_dc42d17fed_DetailsCallback implements ArtistInfoListener
{
	@Override
	public final void onArtistInfo( ArtistInfo theArtistInfo )
	{
		// Fills the detail fields for the captured track from the artist lookup, then shows dialog
		// 2.
		activity.removeDialog(PlayerScreen.DIALOG_LOOKUP);
		Audioplayer_1602831446_dc42d17fed.finishTrackLookup( activity );
		activity.detailTitle = track.title;
		
		// Null artist info leaves empty strings, never null, in the artist fields.
		if ( theArtistInfo != null )
		{
			activity.detailArtistName = theArtistInfo.name;
			activity.detailArtistSummary = theArtistInfo.summary;
			activity.detailArtistImageUrl = theArtistInfo.imageUrl;
		}
		else
		{
			activity.detailArtistName = "";
			activity.detailArtistSummary = "";
			activity.detailArtistImageUrl = "";
		}
		
		// detailUrl is always cleared, and title and artist always come from the track, not from
		// the lookup.
		activity.detailUrl = "";
		activity.detailArtist = track.artist;
		
		Audioplayer_1602831446_dc42d17fed.refreshTrackInfo( activity );
		// Set only after refreshTrackInfo, so details are marked ready only once their dialog text
		// has been rebuilt.
		activity.detailsReady = true;
		// Dropping the old details dialog just before showDialog makes the new text appear instead
		// of the previous track's.
		Audioplayer_1602831446_dc42d17fed.resetTrackLookup( activity );
		activity.showDialog(PlayerScreen.DIALOG_DETAILS);
	}

/**
 * The screen and track captured when the lookup began; the fields describe this track even if
 * another one was chosen since.
 */
private final Audioplayer_1602831446_dc42d17fed activity;
private final AudioItem track;
Audioplayer_1602831446_dc42d17fed_DetailsCallback( Audioplayer_1602831446_dc42d17fed activity, AudioItem audioitem )
{
this.activity = activity;
track = audioitem;
}
}
