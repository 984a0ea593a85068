package com.weltatec.djkopidangdutviraltiktokoffline;

/**
 * Forwards the lookup result for this item to the activity.
 */
final class Audioplayer_1602831480_a0cf53c339$16 implements TrackLookup.Callback {
    final AudioItem item;
    final Audioplayer_1602831480_a0cf53c339 activity;

    Audioplayer_1602831480_a0cf53c339$16(Audioplayer_1602831480_a0cf53c339 audioplayer_1602831480_a0cf53c339, AudioItem audioItem) {
        this.activity = audioplayer_1602831480_a0cf53c339;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackLookupResult result) {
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
