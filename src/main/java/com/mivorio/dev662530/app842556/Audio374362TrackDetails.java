/*
 * Callback that fills the owner's track-info fields from the item plus any returned details, then
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev662530.app842556;

final class Audio374362TrackDetails implements InfoCallback
{
    final Audio374354 owner;
    final AudioItem item;

    Audio374362TrackDetails(Audio374354 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        owner.removeDialog(3);
        owner.resetBlinker();
        owner.trackInfoTitle = item.title;
        // A null details object still opens the dialog, with artist, album and year left blank
        // instead of carrying values from an earlier track.
        if (details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        // Playback state is saved only after the fields are set, so the saved state already holds
        // this track's info.
        owner.savePlaybackState();
        owner.showDialog(2);
    }
}
