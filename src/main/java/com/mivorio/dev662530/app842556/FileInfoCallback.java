/*
 * Receives track details for a file item and copies artist, album and year onto the owner. It then
 * fills the title and description from the item, refreshes the list, saves playback state and
 * replaces the progress dialog with the track info dialog.
 */
package com.mivorio.dev662530.app842556;

final class FileInfoCallback
        implements InfoCallback {
    final Audio374363 owner;
    final AudioItem item;

    FileInfoCallback(Audio374363 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        // 3: track info progress dialog, 2: track info dialog
        owner.removeDialog(3);

        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        // Without details the fields are set to empty strings, so the dialog never shows values
        // left from an earlier track.
        if (trackDetails != null) {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.savePlaybackState();
        owner.showDialog(2);
    }
}
