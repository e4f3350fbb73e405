package com.mivorio.dev662530.app842556;

final class Audio374362$17 implements InfoCallback
{
    final Audio374362 outer;
    final AudioItem item;

    Audio374362$17(Audio374362 mainActivity, AudioItem ai)
    {
        outer = mainActivity;
        item = ai;
    }

    @Override
    public final void onDetailsReady(TrackDetails details)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio374362.access$5300(outer);
        outer.trackTitle = item.title;
        // Null details fall back to empty strings, so the track fields are never left null.
        if (details != null)
        {
            outer.trackArtist = details.artist;
            outer.trackAlbum = details.album;
            outer.trackGenre = details.genre;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audio374362.access$5100(outer);
        // Set before showDialog(2), so the dialog sees the info as ready.
        outer.trackInfoReady = true;
        Audio374362.access$5500(outer);
        outer.showDialog(2);
    }
}
