package com.mivorio.dev662530.app842556;

final class Audio374362$18 implements Runnable
{
    final Audio374354 outer;
    final AudioItem item;

    Audio374362$18(Audio374354 mainActivity, AudioItem ai)
    {
        outer = mainActivity;
        item = ai;
    }

    @Override
    public final void run()
    {
        // Fallback with no details: the title and location come from the item, and the other
        // fields are cleared so no earlier track's values remain.
        outer.removeDialog(3);
        outer.resetBlinker();
        outer.savePlaybackState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshPlaylistView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
