/*
 * Receives track details and fills artist, album and year from them, blanking all three when the
 * details are null. Title and description always come from the item. It then refreshes the list,
 * saves playback state and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev662530.app842556;

final class TrackDetailsCallback implements InfoCallback {
    final Audio374356 audio;
    final AudioItem item;

    TrackDetailsCallback(Audio374356 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails info) {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.savePlaybackState();
        audio.showDialog(2);
    }
}
