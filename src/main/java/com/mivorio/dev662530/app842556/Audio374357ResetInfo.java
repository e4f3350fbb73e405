/*
 * Runnable that fills the owner's track-info fields from the item alone, with every tag field
 * blank, then refreshes the playlist view and shows dialog 2.
 */
package com.mivorio.dev662530.app842556;

final class Audio374357ResetInfo implements Runnable {
    final Audio374354 owner;
    final AudioItem item;

    Audio374357ResetInfo(Audio374354 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetBlinker();
        owner.savePlaybackState();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast text are set to empty so no tags from an earlier track
        // remain.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
