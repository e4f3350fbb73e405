package com.mivorio.dev662530.app842556;

final class Audio374364TrackLoad implements StreamInfoTask.LoadCallback {
    final Audio374354 activity;
    final AudioItem item;

    Audio374364TrackLoad(Audio374354 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String response, int errorCode) {
        // Only error codes -3 and -1 keep the failed response in lastBadHtml; every error says the
        // info failed.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = response;
                break;
        }
        new Audio374364TrackInfoError(activity).run();
    }
}
