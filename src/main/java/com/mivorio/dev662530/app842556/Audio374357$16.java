package com.mivorio.dev662530.app842556;

final class Audio374357$16 implements TrackInfoLoader.LoadCallback {
    final Audio374357 owner;
    final AudioItem val$item;

    Audio374357$16(Audio374357 audio374357, AudioItem audioitem)
    {
        owner = audio374357;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message, in owner.errorText. Every other code is ignored.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            owner.errorText = s;
            break;
        }
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo)
    {
        Audio374357.showTrackInfo(owner, val$item, trackinfo);
    }
}
