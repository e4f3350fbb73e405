package com.mivorio.dev662530.app842556;

/*
Shows the track info dialog with the item's own title and description only.
*/
final class Audio374359ShowInfoTask implements Runnable {

    final Audio374359 audio;
    final AudioItem item;

    Audio374359ShowInfoTask(final Audio374359 audio, final AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);
        audio.removeTrackInfoPopup();
        // Volume controls are enabled here before the fields are set.
        audio.enableTrackInfoVolControls();
        // Configure the info dialog from the item.
        audio.trackInfoTitle = item.title;
        // Only the item's title and description are shown. The other fields are cleared so earlier
        // values do not remain.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.initializeTrackInfoDialog();
        // Flag that the info is showing.
        audio.trackInfoShowing = true;
        // Display the info in our dialog created.
        audio.showDialog(2);
    }
}
