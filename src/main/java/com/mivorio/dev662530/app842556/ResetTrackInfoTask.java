/*
 * Resets the track-info fields of an Audio374356 screen to the item's own title and description,
 * leaving artist, album, year and the Shoutcast field blank. It then refreshes the list and swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev662530.app842556;

final class ResetTrackInfoTask implements Runnable {
    final Audio374356 audio;
    final AudioItem item;

    ResetTrackInfoTask(Audio374356 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Playback state is saved before the fields change, unlike in TrackDetailsCallback, which
        // saves it after refreshing.
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.savePlaybackState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
