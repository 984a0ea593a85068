/*
 * Immutable holder of an artist's name, summary and image address, built from a lookup and read by
 * the details screens.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

/** An artist as Last.fm's artist.getInfo tells of it. */
public class ArtistInfo {
    public final String name;
    public final String summary;
    public final String imageUrl;

    public ArtistInfo(String name, String summary, String imageUrl) {
        this.name = name;
        this.summary = summary;
        this.imageUrl = imageUrl;
    }
}
