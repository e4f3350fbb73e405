/*
 * Receives looked-up track details for one playlist item and shows them: it closes the progress
 * dialog, copies the item's title and description plus the details into the activity's track-info
 * fields, refreshes the list, saves state, then opens the info dialog.
 */
package com.mivorio.dev662530.app842556;

final class Audio374360TrackDetails implements InfoCallback {
    final AudioItem item;
    final Audio374360 audio;

    Audio374360TrackDetails(Audio374360 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {

        // dialog 3 is the track info progress dialog
        audio.removeDialog(3);
        audio.startStatusBlink();

        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so values from
        // an earlier track are not shown.
        if (trackDetails != null) {
            audio.trackInfoArtist = trackDetails.artist;
            audio.trackInfoAlbum = trackDetails.album;
            audio.trackInfoYear = trackDetails.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        audio.savePlaylistState();
        // dialog 2 is the track info dialog
        audio.showDialog(2);
    }
}
