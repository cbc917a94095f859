package com.dorvarel.lagu_nostalgia_pop.offline;

final class Audioplayer_1590186311_5005c137a4$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // This path shows track info with title and location only and clears artist, album and
        // genre. Unlike the metadata path, clearErrorMessage runs before the fields are set.
        audioplayer.removeDialog(Audioplayer.DIALOG_LOADING_TRACK_INFO);
        audioplayer.discardTrackInfoDialog();
        audioplayer.clearErrorMessage();
        audioplayer.trackTitle = item.title;
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackGenre = "";
        audioplayer.trackComment = "";
        audioplayer.trackLocation = item.location;
        audioplayer.blankMissingTrackFields();
        audioplayer.trackInfoShown = true;
        audioplayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final Audioplayer audioplayer;
    final AudioItem item;

    Audioplayer_1590186311_5005c137a4$18(Audioplayer activity, AudioItem item)
    {
        audioplayer = activity;
        this.item = item;
    }
}
