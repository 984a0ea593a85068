/*
 * Runs when the search got no answer: the lookup dialog is dropped and a long toast replaces the
 * details.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.widget.Toast;

final class Audioplayer_1602831480_a0cf53c339_LookupFailedToast implements Runnable {
    final Audioplayer_1602831480_a0cf53c339 activity;

    Audioplayer_1602831480_a0cf53c339_LookupFailedToast(Audioplayer_1602831480_a0cf53c339 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog also forgets the dialog, so the next lookup opens a fresh one.
        this.activity.removeDialog(PlayerScreen.DIALOG_LOOKUP);
        // Dismisses dialog 3 and shows a message for LENGTH_LONG (1) instead.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
