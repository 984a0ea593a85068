/*
 * Run through onScreen when the search answered with no match. It closes the lookup dialog and
 * shows details holding only the item's name and location.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

final class Audioplayer_1602831480_a0cf53c339_DetailsWithoutInfo implements Runnable {
    final AudioItem item;
    final Audioplayer_1602831480_a0cf53c339 activity;

    Audioplayer_1602831480_a0cf53c339_DetailsWithoutInfo(Audioplayer_1602831480_a0cf53c339 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(PlayerScreen.DIALOG_LOOKUP);
        Audioplayer_1602831480_a0cf53c339.finishTrackLookup(this.activity);
        // Dropping the old details dialog anywhere before showDialog is enough for it to be
        // rebuilt with this text.
        Audioplayer_1602831480_a0cf53c339.resetTrackLookup(this.activity);
        this.activity.infoName = this.item.title;
        this.activity.infoTitle = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoExtra = "";
        this.activity.infoLocation = this.item.location;
        Audioplayer_1602831480_a0cf53c339.refreshTrackInfo(this.activity);
        this.activity.infoReady = true;
        this.activity.showDialog(PlayerScreen.DIALOG_DETAILS);
    }
}
