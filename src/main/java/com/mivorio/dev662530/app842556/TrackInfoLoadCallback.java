package com.mivorio.dev662530.app842556;

/**
 * Routes StreamInfoTask results: a successful lookup is passed to showTrackInfo with its item, and
 * any error ends in UnableToGetInfoTask.
 */
final class TrackInfoLoadCallback implements StreamInfoTask.LoadCallback {
    final Audio374356 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio374356 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int error) {
        // Only these error codes keep the returned text
        switch (error) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }
        // Called directly rather than posted, so it runs on whichever thread delivers the error.
        new UnableToGetInfoTask(audio).run();
    }
}
