/*
 * InfoCallback that, once tags have been read, stores the item's title and description and the
 * fetched artist, album and year in the owner's track-info fields, then saves state and shows
 * dialog 2.
 */
package com.mivorio.dev662530.app842556;

final class Audio374357TrackDetails implements InfoCallback {
    final Audio374354 owner;
    final AudioItem item;

    Audio374357TrackDetails(Audio374354 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        owner.removeDialog(3);
        owner.resetBlinker();
        owner.trackInfoTitle = item.title;
        // Null details, which InfoCallback passes when the info or its details are missing, give
        // empty tags, the same result as Audio374357ResetInfo.
        if(trackdetails != null)
        {
            owner.trackInfoArtist = trackdetails.artist;
            owner.trackInfoAlbum = trackdetails.album;
            owner.trackInfoYear = trackdetails.year;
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
        owner.savePlaybackState();
        owner.showDialog(2);
    }
}
