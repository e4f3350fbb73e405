package com.mivorio.dev662530.app842556;

final class Audio374362$18 implements Runnable
{
    final Audio374362 outer;
    final AudioItem item;

    Audio374362$18(Audio374362 mainActivity, AudioItem ai)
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
        Audio374362.access$5300(outer);
        Audio374362.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audio374362.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
