/*
 * Last step of the search lookup: receives the best match's track info, fills the screen's info
 * fields from it and from the captured playlist item, and reopens the details dialog.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

final class Audioplayer_1602831480_a0cf53c339_DetailsCallback implements TrackInfoListener {
    /**
     * The item and screen captured when the search began; the fields describe this item even if
     * another one was selected meanwhile.
     */
    final AudioItem item;
    final Audioplayer_1602831480_a0cf53c339 activity;

    Audioplayer_1602831480_a0cf53c339_DetailsCallback(Audioplayer_1602831480_a0cf53c339 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves title, artist and
     * album empty, so only the item name and location are filled.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(PlayerScreen.DIALOG_LOOKUP);
        Audioplayer_1602831480_a0cf53c339.finishTrackLookup(this.activity);
        // Name and location always come from the playlist item, so they show even when the lookup
        // gave nothing.
        this.activity.infoName = this.item.title;
        if (trackInfo != null) {
            this.activity.infoTitle = trackInfo.title;
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
        } else {
            this.activity.infoTitle = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
        }
        // infoExtra is cleared on both paths.
        this.activity.infoExtra = "";
        this.activity.infoLocation = this.item.location;
        // The info fields are refreshed before infoReady is set, and the lookup is reset before
        // dialog 2 opens.
        Audioplayer_1602831480_a0cf53c339.refreshTrackInfo(this.activity);
        this.activity.infoReady = true;
        Audioplayer_1602831480_a0cf53c339.resetTrackLookup(this.activity);
        this.activity.showDialog(PlayerScreen.DIALOG_DETAILS);
    }
}
