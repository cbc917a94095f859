/*
 * Shows the track-info dialog for one AudioItem using only its title and location: it closes the
 * loading and old track-info dialogs, clears the error message, empties artist, album, genre and
 * comment, and marks the info as shown before showing the dialog.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

final class Audioplayer_1590186305_358a7eeeb5$18 implements Runnable {
    final Audioplayer owner;
    final AudioItem item;

    Audioplayer_1590186305_358a7eeeb5$18(Audioplayer activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer.DIALOG_LOADING_TRACK_INFO);
        this.owner.discardTrackInfoDialog();
        this.owner.clearErrorMessage();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackLocation = this.item.location;
        this.owner.blankMissingTrackFields();
        this.owner.trackInfoShown = true;
        this.owner.showDialog(Audioplayer.DIALOG_TRACK_INFO);
    }
}
