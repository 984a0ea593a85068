package com.weltatec.djkopidangdutviraltiktokoffline;

final class Audioplayer_1602831480_a0cf53c339$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1602831480_a0cf53c339 activity;

    Audioplayer_1602831480_a0cf53c339$18(Audioplayer_1602831480_a0cf53c339 audioplayer_1602831480_a0cf53c339, AudioItem audioItem) {
        this.activity = audioplayer_1602831480_a0cf53c339;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1602831480_a0cf53c339.finishTrackLookup(this.activity);
        Audioplayer_1602831480_a0cf53c339.resetTrackLookup(this.activity);
        this.activity.infoName = this.item.title;
        this.activity.infoTitle = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoExtra = "";
        this.activity.infoLocation = this.item.location;
        Audioplayer_1602831480_a0cf53c339.refreshTrackInfo(this.activity);
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
