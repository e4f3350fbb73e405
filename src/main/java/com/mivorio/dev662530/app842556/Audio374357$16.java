package com.mivorio.dev662530.app842556;

final class Audio374357$16 implements StreamInfoTask.LoadCallback {
    final Audio374354 owner;
    final AudioItem val$item;

    Audio374357$16(Audio374354 audio374357, AudioItem audioitem)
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
            owner.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.showTrackInfo(val$item, trackinfo);
    }
}
