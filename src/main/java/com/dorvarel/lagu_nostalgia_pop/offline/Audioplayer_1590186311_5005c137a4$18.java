package com.dorvarel.lagu_nostalgia_pop.offline;

final class Audioplayer_1590186311_5005c137a4$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // This path shows track info with title and description only and clears artist, album and
        // genre. Unlike the metadata path, access$5500 runs before the fields are set.
        audioplayer.removeDialog(3);
        Audioplayer_1590186311_5005c137a4.access$5300(audioplayer);
        Audioplayer_1590186311_5005c137a4.access$5500(audioplayer);
        audioplayer.trackInfoTitle = item.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoGenre = "";
        audioplayer.trackInfoExtra = "";
        audioplayer.trackInfoDescription = item.description;
        Audioplayer_1590186311_5005c137a4.access$5100(audioplayer);
        audioplayer.trackInfoAvailable = true;
        audioplayer.showDialog(2);
    }

    final Audioplayer_1590186311_5005c137a4 audioplayer;
    final AudioItem item;

    Audioplayer_1590186311_5005c137a4$18(Audioplayer_1590186311_5005c137a4 audioplayer_1590186311_5005c137a4, AudioItem audioitem)
    {
        audioplayer = audioplayer_1590186311_5005c137a4;
        item = audioitem;
    }
}
