/*
 * Closes the track-info loading dialog and shows a long toast with the
 * R.string.unable_to_get_track_info message.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import android.widget.Toast;

final class Audioplayer_1590186305_358a7eeeb5$19 implements Runnable {
    final Audioplayer owner;

    Audioplayer_1590186305_358a7eeeb5$19(Audioplayer activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
