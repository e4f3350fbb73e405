package com.mivorio.dev662530.app842556;

final class Audio374362$17 implements InfoCallback
{
    final Audio374354 outer;
    final AudioItem item;

    Audio374362$17(Audio374354 mainActivity, AudioItem ai)
    {
        outer = mainActivity;
        item = ai;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.resetBlinker();
        outer.trackInfoTitle = item.title;
        // Null details fall back to empty strings, so the track fields are never left null.
        if (details != null)
        {
            outer.trackInfoArtist = details.artist;
            outer.trackInfoAlbum = details.album;
            outer.trackInfoYear = details.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistView();
        // Set before showDialog(2), so the dialog sees the info as ready.
        outer.showingTrackInfo = true;
        outer.savePlaybackState();
        outer.showDialog(2);
    }
}
