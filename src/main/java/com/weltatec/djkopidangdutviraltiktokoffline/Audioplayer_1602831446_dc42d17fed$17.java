package com.weltatec.djkopidangdutviraltiktokoffline;

final class Audioplayer_1602831446_dc42d17fed$17 implements ArtistInfoListener
{
	@Override
	public final void onArtistInfo( ArtistInfo theArtistInfo )
	{
		// Fills the detail fields for the captured track from the artist lookup, then shows dialog
		// 2.
		this$0.removeDialog(3);
		Audioplayer_1602831446_dc42d17fed.access$4900( this$0 );
		this$0.detailTitle = track.title;
		
		// Null artist info leaves empty strings, never null, in the artist fields.
		if ( theArtistInfo != null )
		{
			this$0.detailArtistName = theArtistInfo.name;
			this$0.detailArtistSummary = theArtistInfo.summary;
			this$0.detailArtistImageUrl = theArtistInfo.imageUrl;
		}
		else
		{
			this$0.detailArtistName = "";
			this$0.detailArtistSummary = "";
			this$0.detailArtistImageUrl = "";
		}
		
		// detailUrl is always cleared, and title and artist always come from the track, not from
		// the lookup.
		this$0.detailUrl = "";
		this$0.detailArtist = track.artist;
		
		Audioplayer_1602831446_dc42d17fed.access$4700( this$0 );
		this$0.detailsReady = true;
		Audioplayer_1602831446_dc42d17fed.access$5100( this$0 );
		this$0.showDialog(2);
	}

private final Audioplayer_1602831446_dc42d17fed this$0;
private final AudioItem track;
Audioplayer_1602831446_dc42d17fed$17( Audioplayer_1602831446_dc42d17fed this$0, AudioItem audioitem )
{
this.this$0 = this$0;
track = audioitem;
}
}
