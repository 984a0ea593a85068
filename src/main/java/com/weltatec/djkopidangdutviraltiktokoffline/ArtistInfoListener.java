package com.weltatec.djkopidangdutviraltiktokoffline;

/** Told on the main thread of the outcome of LastFMWebService.getArtistInfo. */
public interface ArtistInfoListener {
    /** @param info the artist, or null when Last.fm gave none */
    void onArtistInfo(ArtistInfo info);
}
