/*
 * Fetches only the first URL, requesting audio content, and turns the ID3 tags read from the
 * response body into a TrackInfo. A non-OK status or any IOException gives TrackInfo.empty()
 * instead, and once the connection is open it is disconnected on every path.
 */
package com.mivorio.dev662530.app842556;

import java.io.IOException;
import java.net.HttpURLConnection;

/** Reads the ID3 tags at the start of a remote file. */
public class RemoteInfoTask extends BaseInfoTask<String> {
    public RemoteInfoTask(OnTrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            HttpURLConnection connection = HttpUtils.openConnection(urls[0], "audio/*", null, 15000, 30000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return TrackInfo.empty();
                }
                return TrackDetails.toInfo(TrackDetails.readId3(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return TrackInfo.empty();
        }
    }
}
