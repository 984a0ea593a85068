package com.weltatec.djkopidangdutviraltiktokoffline;

/** Told on the main thread of the outcome of TrackLookup.getTrackInfo. */
public interface TrackInfoListener {
    /** @param info the track, or null when Last.fm gave none */
    void onTrackInfo(TrackInfo info);
}
