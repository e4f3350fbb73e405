package com.mivorio.dev662530.app842556;

final class StreamInfoCallback implements StreamInfoTask.LoadCallback {
    final Audio374370 owner;
    final AudioItem item;

    StreamInfoCallback(Audio374370 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String status, int resultCode) {
        // Only result codes -3 and -1 record the status on the owner. Any other code leaves
        // lastBadHtml as it was; every error says the info failed.
        if (resultCode == -3 || resultCode == -1)
            owner.lastBadHtml = status;
        new MissingItemRunnable(owner).run();
    }
}
