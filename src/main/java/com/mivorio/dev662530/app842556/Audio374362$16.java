package com.mivorio.dev662530.app842556;

final class Audio374362$16 implements StreamInfoTask.LoadCallback
{
    final Audio374354 outer;
    final AudioItem item;

    Audio374362$16(Audio374354 mainActivity, AudioItem ai)
    {
        outer = mainActivity;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        outer.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String msg, int code)
    {
        // Only codes -1 and -3 record the message; every other code is ignored.
        if (code != -1 && code != -3)
            return;
        else
            outer.lastBadHtml = msg;
        return;
    }
}
