package com.dorvarel.lagu_nostalgia_pop.offline;

final class Audioplayer_1590186311_5005c137a4$16
    implements TrackInfoLoader.DataListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        Audioplayer.access$3300(audioplayer, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 are kept for display; other codes are dropped.
        if(i == -3 || i == -1)
        {
            audioplayer.errorMessage = s;
        }
    }

    /**
     * Captures the activity and the item the listener was created for, so a callback that arrives
     * late still refers to that item.
     */
    final Audioplayer audioplayer;
    final AudioItem item;

    Audioplayer_1590186311_5005c137a4$16(Audioplayer audioplayer_1590186311_5005c137a4, AudioItem audioitem)
    {
        audioplayer = audioplayer_1590186311_5005c137a4;
        item = audioitem;
    }
}
