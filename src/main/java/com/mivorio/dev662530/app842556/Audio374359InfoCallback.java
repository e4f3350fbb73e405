package com.mivorio.dev662530.app842556;

/**
 * Activity task is activated when item info is available.
 */
final class Audio374359InfoCallback implements InfoCallback {

    final Audio374354 audio;
    final AudioItem item;

    Audio374359InfoCallback(final Audio374354 audio, final AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackInfo) {

        // Any earlier dialog 3 and popup are removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.resetBlinker();
        // Configure the info dialog from the track info.
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are cleared so values from an earlier item
        // are not shown.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        // Flag that the info is showing.
        audio.showingTrackInfo = true;
        audio.savePlaybackState();
        // Display the info in the dialog created.
        audio.showDialog(2);
    }
}
