package com.dorvarel.lagu_nostalgia_pop.offline;

final class Audioplayer_1590186311_5005c137a4$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // This path shows track info with title and location only and clears artist, album and
        // genre. Unlike the metadata path, access$5500 runs before the fields are set.
        audioplayer.removeDialog(3);
        Audioplayer.access$5300(audioplayer);
        Audioplayer.access$5500(audioplayer);
        audioplayer.trackTitle = item.title;
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackGenre = "";
        audioplayer.trackComment = "";
        audioplayer.trackLocation = item.location;
        Audioplayer.access$5100(audioplayer);
        audioplayer.trackInfoShown = true;
        audioplayer.showDialog(2);
    }

    final Audioplayer audioplayer;
    final AudioItem item;

    Audioplayer_1590186311_5005c137a4$18(Audioplayer audioplayer_1590186311_5005c137a4, AudioItem audioitem)
    {
        audioplayer = audioplayer_1590186311_5005c137a4;
        item = audioitem;
    }
}
