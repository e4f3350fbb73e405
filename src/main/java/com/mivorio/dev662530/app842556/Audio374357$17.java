package com.mivorio.dev662530.app842556;

final class Audio374357$17 implements InfoCallback {
    final Audio374357 owner;
    final AudioItem val$item;

    Audio374357$17(Audio374357 audio374357, AudioItem audioitem)
    {
        owner = audio374357;
        val$item = audioitem;
    }

    @Override
    public final void onInfo(TrackDetails trackdetails)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio374357.clearTrackInfo(owner);
        owner.trackTitle = val$item.title;
        // Null details blank artist, album and year so values from an earlier track are not shown.
        // The Shoutcast field is always cleared.
        if(trackdetails != null)
        {
            owner.trackArtist = trackdetails.artist;
            owner.trackAlbum = trackdetails.album;
            owner.trackYear = trackdetails.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = val$item.description;
        // Runs after every field is filled.
        Audio374357.prepareTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio374357.refreshTrackInfo(owner);
        owner.showDialog(2);
    }
}
