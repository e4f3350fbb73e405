package com.mivorio.dev662530.app842556;

/**
 * Fills the same fields as TrackDetailsCallback does for a null info, with title and URL from the
 * item, so keep the two in step.
 */
final class ShowFallbackTrackInfo implements Runnable {
    final Audio374370 owner;
    final AudioItem item;
    ShowFallbackTrackInfo(Audio374370 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.releaseCurrentCover();
        owner.lockOrientation();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackUrl = item.url;

        owner.showCover();
        owner.trackInfoShowing = true;

        owner.showDialog(2);
    }
}
