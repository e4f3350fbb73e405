package com.mivorio.dev662530.app842556;

/**
 * Fetches a live stream's status page (TrackInfoLoader). On failure a LoadCallback hears onError;
 * any other listener gets TrackInfo.empty().
 */
public class StreamInfoTask extends BaseInfoTask<String> {
    private final TrackInfoLoader loader = new TrackInfoLoader();

    public StreamInfoTask(OnTrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return loader.load(urls[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null && listener instanceof TrackInfoLoader.LoadCallback) {
            ((TrackInfoLoader.LoadCallback) listener).onError(loader.response, loader.errorCode);
        } else {
            super.onPostExecute(info != null ? info : TrackInfo.empty());
        }
    }
}
