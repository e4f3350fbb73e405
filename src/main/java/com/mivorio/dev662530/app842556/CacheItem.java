package com.mivorio.dev662530.app842556;

/** One track in the offline cache: its file (in the cache folder), whether that file is there, and its state. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public boolean available;
    public CacheState state = CacheState.NONE;
    /** Where playback of the cached file got to, in ms. */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
