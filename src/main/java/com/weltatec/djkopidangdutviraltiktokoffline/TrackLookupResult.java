/*
 * Wraps the track.search matches in their order and exposes the first as best, giving null instead
 * of failing when the list is empty.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import java.util.List;

/** What Last.fm's track.search answered: the matching tracks, best first; none when it knows no such track. */
public class TrackLookupResult {
    public final List<TrackInfo> matches;

    public TrackLookupResult(List<TrackInfo> matches) {
        this.matches = matches;
    }

    /** The best match, or null when there is none. */
    public TrackInfo best() {
        return matches.isEmpty() ? null : matches.get(0);
    }
}
