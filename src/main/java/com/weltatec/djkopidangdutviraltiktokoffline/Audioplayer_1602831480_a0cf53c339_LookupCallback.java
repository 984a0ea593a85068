/*
 * Connects TrackLookup to the screen for one item: the search result goes to the static dispatcher
 * with the captured item, and selected messages are stored on the screen.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

/**
 * Forwards the lookup result for this item to the activity.
 */
final class Audioplayer_1602831480_a0cf53c339_LookupCallback implements TrackLookup.Callback {
    final AudioItem item;
    final Audioplayer_1602831480_a0cf53c339 activity;

    Audioplayer_1602831480_a0cf53c339_LookupCallback(Audioplayer_1602831480_a0cf53c339 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackLookupResult result) {
        // A null result is passed on as it is; the dispatcher reads it as no answer.
        Audioplayer_1602831480_a0cf53c339.onTrackLookupResult(this.activity, this.item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only messages with code -3 or -1 are kept for the activity; other codes are dropped.
        if (code == -3 || code == -1) {
            this.activity.lookupMessage = message;
        }
    }
}
