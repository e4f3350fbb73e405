package com.mivorio.dev662530.app842556;

/*
Shows the track info dialog with the item's own title and description only.
*/
final class Audio374359ShowInfoTask implements Runnable {

    final Audio374354 audio;
    final AudioItem item;

    Audio374359ShowInfoTask(final Audio374354 audio, final AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);
        audio.resetBlinker();
        // The list position and player state are saved here, before the fields are set.
        audio.savePlaybackState();
        // Configure the info dialog from the item.
        audio.trackInfoTitle = item.title;
        // Only the item's title and description are shown. The other fields are cleared so earlier
        // values do not remain.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshPlaylistView();
        // Flag that the info is showing.
        audio.showingTrackInfo = true;
        // Display the info in our dialog created.
        audio.showDialog(2);
    }
}
