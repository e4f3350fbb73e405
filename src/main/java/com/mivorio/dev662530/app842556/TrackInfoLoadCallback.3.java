package com.mivorio.dev662530.app842556;

final class TrackInfoLoadCallback implements StreamInfoTask.LoadCallback {
    final Audio374364 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio374364 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLoadFailed(final String response, int errorCode) {
        // Only error codes -3 and -1 keep the failed response in lastBadHtml. Every other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = response;
                return;
        }
    }
}
