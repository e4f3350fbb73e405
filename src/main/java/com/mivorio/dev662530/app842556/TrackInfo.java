package com.mivorio.dev662530.app842556;

/**
 * What an info task found: for a stream, its status page (status is 0 when the stream is off the
 * air); for a file, its tags (details).
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";
    public TrackDetails details;

    /** The one "nothing found" result; callers compare with it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The title the stream is playing now, "" when unknown. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
