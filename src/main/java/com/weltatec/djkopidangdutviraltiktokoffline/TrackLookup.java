/*
 * Adds two Last.fm lookups on top of LastFMWebService. search runs track.search through execute
 * and reports to a Callback in a fixed order: an optional onMessage, then onResult. getTrackInfo
 * runs track.getInfo through later and gives its outcome to a TrackInfoListener.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.content.Context;

import java.util.ArrayList;

/**
 * Finds a track on Last.fm: track.search for the track, then track.getInfo for the match chosen.
 * The HTTP and JSON work, the lookup thread and the error codes are LastFMWebService's.
 */
public class TrackLookup extends LastFMWebService {

    /** Told on the lookup thread of the outcome of search: onMessage first if it failed or found nothing, then always onResult. */
    public interface Callback {
        /** @param result the matches, none when the service knows no such track; null when it gave no answer */
        void onResult(TrackLookupResult result);

        /** @param code UNREACHABLE, UNREADABLE or NOT_GIVEN */
        void onMessage(String message, int code);
    }

    public TrackLookup(Context context) {
        super(context);
    }

    /** Searches the track (track.search); tells the callback on the lookup thread. */
    public void search(String artist, String title, Callback callback) {
        execute(() -> {
            // Starts as null, so a failure with no answer from the service reaches onResult as
            // null.
            TrackLookupResult result = null;
            try {
                result = new TrackLookupResult(searchTracks(artist, title));
                // An empty match list is reported twice: first through onMessage, with the
                // lastfm_no_match text naming the title and code NOT_GIVEN, then through onResult
                // with the empty result.
                if (result.best() == null) callback.onMessage(context.getString(R.string.lastfm_no_match, title), NOT_GIVEN);
            } catch (Failure failure) {
                callback.onMessage(failure.getMessage(), failure.code);
                // When answered() is true, the failure still ends in an empty result rather than
                // null.
                if (answered()) result = new TrackLookupResult(new ArrayList<>());
            }
            // Reached on every path and after any onMessage, which keeps the order the Callback
            // promises.
            callback.onResult(result);
        });
    }

    /** Looks up a track (track.getInfo); tells the listener on the main thread, with null when that failed. */
    public void getTrackInfo(String artist, String title, TrackInfoListener listener) {
        // trackInfo(artist, title) is the work handed to later, and onTrackInfo receives whatever
        // that work returns.
        later(() -> trackInfo(artist, title), listener::onTrackInfo);
    }
}
