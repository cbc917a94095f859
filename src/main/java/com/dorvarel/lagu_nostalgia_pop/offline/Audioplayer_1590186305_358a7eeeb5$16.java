/*
 * Relays track-info loader callbacks for one AudioItem to its owner: a result goes to
 * owner.onTrackInfo together with the item, while errors only record their message for error types
 * -3 and -1 and are otherwise dropped.
 */
package com.dorvarel.lagu_nostalgia_pop.offline;

final class Audioplayer_1590186305_358a7eeeb5$16 implements TrackInfoLoader.DataListener {
    final Audioplayer owner;
    final AudioItem item;

    Audioplayer_1590186305_358a7eeeb5$16(Audioplayer activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.owner.onTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String msg, int errorType) {
        if (errorType == -3 || errorType == -1) {
            this.owner.errorMessage = msg;
        }
    }
}
