/*
 * Runnable that refills the owner's track-info fields from the item alone, blanking artist, album,
 * year and shoutcast text, after saving playback state, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev662530.app842556;

final class Audio374362ResetInfo implements Runnable
{
    final Audio374354 owner;
    final AudioItem item;

    Audio374362ResetInfo(Audio374354 owner, AudioItem item)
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
