package com.mivorio.dev662530.app842556;

/**
 * Fetches a live stream's status page (TrackInfoLoader). On failure a LoadCallback hears onError
 * with the stream's address; any other listener gets TrackInfo.empty().
 */
public class StreamInfoTask extends BaseInfoTask<String> {
    /** onError gets the stream's address (responseString) and one of TrackInfoLoader's ERROR_ codes. */
    public interface LoadCallback extends OnTrackInfoListener {
        void onError(String responseString, int statusCode);
    }

    private final TrackInfoLoader loader = new TrackInfoLoader();
    private String url;

    public StreamInfoTask(OnTrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        return loader.load(url);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null && listener instanceof LoadCallback) {
            ((LoadCallback) listener).onError(url, loader.errorCode);
        } else {
            super.onPostExecute(info != null ? info : TrackInfo.empty());
        }
    }
}
