package com.mivorio.dev662530.app842556;

/** Takes the tags an info task read; details are null when the track has none. */
public interface InfoCallback extends BaseInfoTask.OnTrackInfoListener {
    void onTrackDetails(TrackDetails trackDetails);

    @Override
    default void onTrackInfo(TrackInfo info) {
        onTrackDetails(info != null ? info.details : null);
    }
}
