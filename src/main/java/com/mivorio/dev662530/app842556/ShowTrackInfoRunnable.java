package com.mivorio.dev662530.app842556;

/**
 * Shows dialog 2 using only the item's title and description. The artist, album, year and
 * Shoutcast fields are blanked so earlier values do not show.
 */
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
        Audio374360.access$5300(audio);
        Audio374360.access$5500(audio);

        audio.trackInfoTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio374360.access$5100(audio);
        audio.trackInfoShowing = true;
        // dialog 2 is the track info dialog
        audio.showDialog(2);
    }
}
