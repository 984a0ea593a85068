/*
 * Immutable holder of a track's title, artist and album, as TrackLookup hands to listeners and
 * TrackLookupResult lists.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

/** A track as Last.fm knows it (track.getInfo, or a match of track.search with no album). */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;

    public TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
