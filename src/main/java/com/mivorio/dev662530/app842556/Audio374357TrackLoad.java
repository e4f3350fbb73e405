/*
 * Callback for one item's stream info load: on success the item and its info go to
 * owner.showTrackInfo, and on any failure Audio374357InfoFailed runs at once.
 */
package com.mivorio.dev662530.app842556;

final class Audio374357TrackLoad implements StreamInfoTask.LoadCallback {
    final Audio374354 owner;
    final AudioItem item;

    Audio374357TrackLoad(Audio374354 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message, in owner.lastBadHtml; every error says the info failed.
        switch(i)
        {
        default:
            break;

        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
        // run() is called directly, not posted, so it runs on whichever thread delivers the error.
        new Audio374357InfoFailed(owner).run();
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.showTrackInfo(item, trackinfo);
    }
}
