package com.dorvarel.lagu_nostalgia_pop.offline;

final class Audioplayer_1590186311_5005c137a4$17
    implements MetadataListener
{

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        // The dialog with id 3 is removed before dialog 2 is shown, so the two are never shown
        // together.
        audioplayer.removeDialog(3);
        Audioplayer_1590186311_5005c137a4.access$5300(audioplayer);
        audioplayer.trackInfoTitle = item.title;
        // With no metadata, the fields are cleared to empty strings so no values are left over
        // from the previous track.
        if(trackmetadata != null)
        {
            audioplayer.trackInfoArtist = trackmetadata.artist;
            audioplayer.trackInfoAlbum = trackmetadata.album;
            audioplayer.trackInfoGenre = trackmetadata.genre;
        } else
        {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoGenre = "";
        }
        audioplayer.trackInfoExtra = "";
        audioplayer.trackInfoDescription = item.description;
        Audioplayer_1590186311_5005c137a4.access$5100(audioplayer);
        // Set only after every field is filled, so a reader that checks the flag never sees
        // partial info.
        audioplayer.trackInfoAvailable = true;
        Audioplayer_1590186311_5005c137a4.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }

    final Audioplayer_1590186311_5005c137a4 audioplayer;
    final AudioItem item;

    Audioplayer_1590186311_5005c137a4$17(Audioplayer_1590186311_5005c137a4 audioplayer_1590186311_5005c137a4, AudioItem audioitem)
    {
        audioplayer = audioplayer_1590186311_5005c137a4;
        item = audioitem;
    }
}
