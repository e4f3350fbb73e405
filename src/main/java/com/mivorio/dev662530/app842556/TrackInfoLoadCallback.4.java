package com.mivorio.dev662530.app842556;

final class TrackInfoLoadCallback implements TrackInfoLoader.Callback {
    final Audio374370 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio374370 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String status, int resultCode) {
        // Only result codes -3 and -1 record the status on the owner. Any other code leaves
        // trackInfoError as it was.
        if (resultCode == -3 || resultCode == -1)
            owner.trackInfoError = status;
    }
}
