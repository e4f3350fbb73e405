package com.mivorio.dev662530.app842556;

/** Hears each change of a cached track's state (fileName is the track's URL). */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}
