package com.dorvarel.lagu_nostalgia_pop.offline;

/**
 * When metadata arrives, closes dialog 3, fills the info fields and shows dialog 2.
 */
final class Audioplayer_1590186305_358a7eeeb5$17 implements MetadataListener {
    final Audioplayer_1590186305_358a7eeeb5 owner;
    final AudioItem item;

    Audioplayer_1590186305_358a7eeeb5$17(Audioplayer_1590186305_358a7eeeb5 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata trackMetadata) {
        this.owner.removeDialog(3);
        Audioplayer_1590186305_358a7eeeb5.access$5300(this.owner);
        this.owner.infoTitle = this.item.title;
        // Null metadata leaves artist, album and genre empty instead of null, while the title and
        // URL still come from the item.
        if (trackMetadata != null) {
            this.owner.infoArtist = trackMetadata.artist;
            this.owner.infoAlbum = trackMetadata.album;
            this.owner.infoGenre = trackMetadata.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoUrl = this.item.url;
        Audioplayer_1590186305_358a7eeeb5.access$5100(this.owner);
        // The flag is set before the dialog is shown, and every field is filled before that.
        this.owner.trackInfoShown = true;
        Audioplayer_1590186305_358a7eeeb5.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
