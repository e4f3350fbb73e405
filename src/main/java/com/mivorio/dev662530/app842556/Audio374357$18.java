package com.mivorio.dev662530.app842556;

final class Audio374357$18 implements Runnable {
    final Audio374357 owner;
    final AudioItem val$item;

    Audio374357$18(Audio374357 audio374357, AudioItem audioitem)
    {
        owner = audio374357;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same display as when details arrive, but only title and description are filled and every
        // other field is blank.
        owner.removeDialog(3);
        Audio374357.clearTrackInfo(owner);
        Audio374357.refreshTrackInfo(owner);
        owner.trackTitle = val$item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = val$item.description;
        Audio374357.prepareTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
