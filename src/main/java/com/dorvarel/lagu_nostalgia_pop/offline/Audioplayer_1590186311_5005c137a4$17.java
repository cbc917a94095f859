/*
 * Fills the Audioplayer's track fields when metadata for an item arrives, then replaces the
 * loading dialog with the track-info dialog. Title and location come from the item, and artist,
 * album and genre come from the metadata, or are set to empty strings when it is null; the comment
 * field is always cleared. blankMissingTrackFields runs only after all fields are set, and the
 * error message is cleared just before the dialog is shown.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

final class Audioplayer_1590186311_5005c137a4$17
    implements MetadataListener
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audioplayer.removeDialog(Audioplayer.DIALOG_LOADING_TRACK_INFO);
        audioplayer.discardTrackInfoDialog();
        audioplayer.trackTitle = item.title;
        if(trackmetadata != null)
        {
            audioplayer.trackArtist = trackmetadata.artist;
            audioplayer.trackAlbum = trackmetadata.album;
            audioplayer.trackGenre = trackmetadata.genre;
        } else
        {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackGenre = "";
        }
        audioplayer.trackComment = "";
        audioplayer.trackLocation = item.location;
        audioplayer.blankMissingTrackFields();
        audioplayer.trackInfoShown = true;
        audioplayer.clearErrorMessage();
        audioplayer.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }

    final Audioplayer audioplayer;
    final AudioItem item;

    Audioplayer_1590186311_5005c137a4$17(Audioplayer activity, AudioItem item)
    {
        audioplayer = activity;
        this.item = item;
    }
}
