/*
 * Fills the activity's track-info fields once track details arrive, then shows dialog 2 in place
 * of dialog 3. Title and description come from the item, and artist, album and year come from the
 * details, or are blanked when the details are null. The Shoutcast field is always blanked. The
 * playlist view refreshes and playback state is saved after the fields are set.
 */
package com.mivorio.dev662530.app842556;

final class TrackInfoDetailsCallback implements InfoCallback {
    final Audio374354 activity;
    final AudioItem item;

    TrackInfoDetailsCallback(Audio374354 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        activity.removeDialog(3);
        activity.resetBlinker();
        activity.trackInfoTitle = item.title;
        if (trackDetails != null) {
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoYear = trackDetails.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        activity.savePlaybackState();
        activity.showDialog(2);
    }
}
