package com.dorvarel.lagu_nostalgia_pop.offline;

import android.widget.Toast;

final class Audioplayer_1590186311_5005c137a4$19
    implements Runnable
{

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer audioplayer;

    Audioplayer_1590186311_5005c137a4$19(Audioplayer audioplayer_1590186311_5005c137a4)
    {
        audioplayer = audioplayer_1590186311_5005c137a4;
    }
}
