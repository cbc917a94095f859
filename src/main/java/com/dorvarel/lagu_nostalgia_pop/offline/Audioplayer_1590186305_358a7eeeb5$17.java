/*
 * Handles a metadata result for one AudioItem by closing the loading dialog and any old track-info
 * dialog, filling the owner's track fields, and showing the track-info dialog. Title and location
 * always come from the item; artist, album and genre come from the metadata, or become empty
 * strings when it is null, and the comment is always emptied.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

final class Audioplayer_1590186305_358a7eeeb5$17 implements MetadataListener {
    final Audioplayer owner;
    final AudioItem item;

    Audioplayer_1590186305_358a7eeeb5$17(Audioplayer activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.owner.removeDialog(Audioplayer.DIALOG_LOADING_TRACK_INFO);
        this.owner.discardTrackInfoDialog();
        this.owner.trackTitle = this.item.title;
        if (trackMetadata != null) {
            this.owner.trackArtist = trackMetadata.artist;
            this.owner.trackAlbum = trackMetadata.album;
            this.owner.trackGenre = trackMetadata.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackComment = "";
        this.owner.trackLocation = this.item.location;
        this.owner.blankMissingTrackFields();
        this.owner.trackInfoShown = true;
        this.owner.clearErrorMessage();
        this.owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
