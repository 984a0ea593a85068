package com.weltatec.djkopidangdutviraltiktokoffline;

import android.widget.Toast;

final class Audioplayer_1602831480_a0cf53c339$19 implements Runnable {
    final Audioplayer_1602831480_a0cf53c339 activity;

    Audioplayer_1602831480_a0cf53c339$19(Audioplayer_1602831480_a0cf53c339 audioplayer_1602831480_a0cf53c339) {
        this.activity = audioplayer_1602831480_a0cf53c339;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dismisses dialog 3 and shows a message for LENGTH_LONG (1) instead.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
