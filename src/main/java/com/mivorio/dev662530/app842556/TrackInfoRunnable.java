/*
 * Shows track info for an item without fetched details: dialog 3 is replaced by dialog 2, title
 * and description come from the item, and artist, album, year and Shoutcast are blanked.
 */
package com.mivorio.dev662530.app842556;

final class TrackInfoRunnable implements Runnable {
    final Audio374354 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio374354 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetBlinker();
        // Playback state is saved here before the fields change, whereas TrackInfoDetailsCallback
        // saves it after setting them.
        activity.savePlaybackState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
