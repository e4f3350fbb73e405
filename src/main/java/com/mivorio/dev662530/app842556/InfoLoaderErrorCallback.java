package com.mivorio.dev662530.app842556;

/**
 * Fills the same fields as RemoteInfoCallback does for a null info, with title and URL from the
 * item, so keep the two in step.
 */
final class InfoLoaderErrorCallback implements Runnable {
    final Audio374370 owner;
    final AudioItem item;
    InfoLoaderErrorCallback(Audio374370 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.startBlink();
        owner.savePlaybackState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateAdapter();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
