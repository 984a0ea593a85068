package com.weltatec.djkopidangdutviraltiktokoffline;

/**
 * Shows the track details with no artist information. Every artist field and the URL are set to
 * empty strings.
 */
final class Audioplayer_1602831446_dc42d17fed$18 implements Runnable
{
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1602831446_dc42d17fed.access$4900( this$0 );
		// Called before the fields are filled here, whereas the artist-info listener calls it
		// after access$4700.
		Audioplayer_1602831446_dc42d17fed.access$5100( this$0 );
		this$0.detailTitle = track.title;
		this$0.detailArtistName = "";
		this$0.detailArtistSummary = "";
		this$0.detailArtistImageUrl = "";
		this$0.detailUrl = "";
		this$0.detailArtist = track.artist;
		Audioplayer_1602831446_dc42d17fed.access$4700( this$0 );
		this$0.detailsReady = true;
		this$0.showDialog(2);
	}

private final Audioplayer_1602831446_dc42d17fed this$0;
private final AudioItem track;
Audioplayer_1602831446_dc42d17fed$18( Audioplayer_1602831446_dc42d17fed this$0, AudioItem audioitem )
{
this.this$0 = this$0;
track = audioitem;
}
}
