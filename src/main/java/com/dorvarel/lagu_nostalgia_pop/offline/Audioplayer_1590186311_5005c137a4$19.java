/*
 * Closes the track-info loading dialog and shows a long toast saying the track info could not be
 * obtained, leaving the activity's track fields unchanged.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

import android.widget.Toast;

final class Audioplayer_1590186311_5005c137a4$19
    implements Runnable
{

    @Override
    public final void run()
    {
        audioplayer.removeDialog(Audioplayer.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer audioplayer;

    Audioplayer_1590186311_5005c137a4$19(Audioplayer activity)
    {
        audioplayer = activity;
    }
}
