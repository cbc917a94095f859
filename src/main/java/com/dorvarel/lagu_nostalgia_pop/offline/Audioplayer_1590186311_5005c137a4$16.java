/*
 * Passes the results of the track-info loader for one item to the Audioplayer activity: track info
 * is forwarded together with the item, and only error codes -3 and -1 store the message on the
 * activity, while other codes are ignored.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

final class Audioplayer_1590186311_5005c137a4$16
    implements TrackInfoLoader.DataListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audioplayer.onTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        if(code == -3 || code == -1)
        {
            audioplayer.errorMessage = message;
        }
    }

    final Audioplayer audioplayer;
    final AudioItem item;

    Audioplayer_1590186311_5005c137a4$16(Audioplayer activity, AudioItem item)
    {
        audioplayer = activity;
        this.item = item;
    }
}
