package com.dorvarel.lagu_nostalgia_pop.offline;

/**
 * Fallback that shows dialog 2 with only the item's title and URL, with all other info fields set
 * empty.
 */
final class Audioplayer_1590186305_358a7eeeb5$18 implements Runnable {
    final Audioplayer_1590186305_358a7eeeb5 owner;
    final AudioItem item;

    Audioplayer_1590186305_358a7eeeb5$18(Audioplayer_1590186305_358a7eeeb5 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1590186305_358a7eeeb5.access$5300(this.owner);
        // Unlike the metadata listener, the two owner calls here come before the fields are
        // filled, not after.
        Audioplayer_1590186305_358a7eeeb5.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoUrl = this.item.url;
        Audioplayer_1590186305_358a7eeeb5.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
