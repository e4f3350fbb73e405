package com.mivorio.dev662530.app842556;

/**
 * Fills the track info fields from the item and the fetched details before showing dialog 2, which
 * displays them.
 */
final class TrackDetailsCallback implements TrackDetailsListener {
    final AudioItem item;
    final Audio374360 audio;

    TrackDetailsCallback(Audio374360 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {

        // dialog 3 is the track info progress dialog
        audio.removeDialog(3);
        Audio374360.access$5300(audio);

        audio.trackInfoTitle = item.title;
        // Null details blank the artist, album and year so values from a previously shown track do
        // not carry over.
        if (trackDetails != null) {
            audio.trackArtist = trackDetails.artist;
            audio.trackAlbum = trackDetails.album;
            audio.trackYear = trackDetails.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio374360.access$5100(audio);
        audio.trackInfoShowing = true;
        Audio374360.access$5500(audio);
        // dialog 2 is the track info dialog
        audio.showDialog(2);
    }
}
