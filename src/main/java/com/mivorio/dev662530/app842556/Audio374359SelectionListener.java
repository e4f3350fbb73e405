package com.mivorio.dev662530.app842556;

/**
 * A class that implements the selection listener for the info task.
 */
final class Audio374359SelectionListener implements StreamInfoTask.LoadCallback {

    final Audio374354 audio;
    final AudioItem item;
    /**
     * Callback.
     */
    Audio374359SelectionListener(final Audio374354 audio, final AudioItem item) {

        this.audio = audio;
        this.item = item;
    }

    /**
     * Passes the item along with the info, so the activity knows which item the info belongs to.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {

        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int err) {

        // Only these two error codes remember the URL.
        if (err == -3 || err == -1) {
            // Other error codes leave it as it was; every error says the info failed.
            audio.lastBadHtml = url;
        }
        new Audio374359ToastFailure(audio).run();
    }
}
