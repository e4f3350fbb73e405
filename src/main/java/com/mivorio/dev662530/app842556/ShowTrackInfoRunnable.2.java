package com.mivorio.dev662530.app842556;

/**
 * Shows the track info dialog with only the item's title and description; the other fields are
 * blank.
 */
final class ShowTrackInfoRunnable
    implements Runnable {
    final Audio374363 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio374363 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: track info progress dialog, 2: track info dialog
        owner.removeDialog(3);

        owner.clearTrackInfo();
        // Runs right after clearing, before the new fields are set; updateTrackInfoViews below
        // fills them in.
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
