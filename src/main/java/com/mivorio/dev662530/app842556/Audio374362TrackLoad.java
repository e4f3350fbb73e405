/*
 * Ties one item to a stream info load, so owner.showTrackInfo gets that item with its info; errors
 * run Audio374362InfoFailed directly.
 */
package com.mivorio.dev662530.app842556;

final class Audio374362TrackLoad implements StreamInfoTask.LoadCallback
{
    final Audio374354 owner;
    /**
     * Set at creation, so a later result still pairs with the track it was requested for.
     */
    final AudioItem item;

    Audio374362TrackLoad(Audio374354 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        owner.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String msg, int code)
    {
        // Only codes -1 and -3 record the message; every error says the info failed.
        if (code == -1 || code == -3)
            owner.lastBadHtml = msg;
        new Audio374362InfoFailed(owner).run();
    }
}
