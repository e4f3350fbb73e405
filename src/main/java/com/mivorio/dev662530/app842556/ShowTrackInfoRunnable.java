/*
 * Shows the track-info dialog for an item using only its title and description, blanking artist,
 * album, year and the shoutcast field; unlike the details callback, it saves playlist state before
 * the fields are filled.
 */
package com.mivorio.dev662530.app842556;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio374360 audio;

    ShowTrackInfoRunnable(Audio374360 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3 is the track info progress dialog
        audio.removeDialog(3);
        audio.startStatusBlink();
        audio.savePlaylistState();

        audio.trackInfoTitle = item.title;
        // The blanks overwrite whatever the previous track left in these fields.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        audio.showingTrackInfo = true;
        // dialog 2 is the track info dialog
        audio.showDialog(2);
    }
}
