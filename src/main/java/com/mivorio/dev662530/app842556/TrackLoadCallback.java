/*
 * Routes the result of a stream-info lookup for one item: success goes to the activity's
 * showTrackInfo, and any error closes the progress dialog and shows a toast.
 */
package com.mivorio.dev662530.app842556;

final class TrackLoadCallback implements StreamInfoTask.LoadCallback {
    final AudioItem item;
    final Audio374360 audio;

    TrackLoadCallback(Audio374360 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errCode) {
        // only error codes -3 and -1 keep the returned text
        if (errCode == -3
                || errCode == -1) {
            audio.lastBadHtml = html;
        }
        // Runs directly on the calling thread, not posted.
        new UnableToGetInfoRunnable(audio).run();
    }
}
