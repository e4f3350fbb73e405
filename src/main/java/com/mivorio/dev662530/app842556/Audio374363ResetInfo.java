/*
 * Clears the owner's track-info fields, keeping only the item's title and description, then
 * refreshes the list and swaps the progress dialog for the track info dialog.
 */
package com.mivorio.dev662530.app842556;

final class Audio374363ResetInfo
    implements Runnable {
    final Audio374363 owner;
    final AudioItem item;

    Audio374363ResetInfo(Audio374363 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: track info progress dialog, 2: track info dialog
        owner.removeDialog(3);

        owner.stopBlinking();
        // Playback state is saved before the track-info fields change.
        owner.savePlaybackState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
