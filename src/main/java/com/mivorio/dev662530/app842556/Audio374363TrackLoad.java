/*
 * Load callback that hands a fetched TrackInfo to the owner's showTrackInfo, and on failure runs
 * TrackInfoFailedRunnable at once on the calling thread.
 */
package com.mivorio.dev662530.app842556;

final class Audio374363TrackLoad
    implements StreamInfoTask.LoadCallback {
    final Audio374363 owner;
    final AudioItem item;

    Audio374363TrackLoad(Audio374363 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String trackInfoHtml, int errorType) {
        // Only error types -3 and -1 store the returned HTML in lastBadHtml; any other type leaves
        // its earlier value.
        switch (errorType) {
            case -3:
            case -1:
                owner.lastBadHtml = trackInfoHtml;
                break;
            default:
                break;
        }
        new TrackInfoFailedRunnable(owner).run();
    }
}
