package com.mivorio.dev662530.app842556;

import android.os.Environment;

/** When tracks may be saved for offline play. */
public class CachePolicy {
    /** The app keeps an offline cache. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Downloads start when asked for, not by themselves from the queue. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    /** Caching is on and the shared storage that holds the cache is there. */
    public static boolean isAllowed() {
        return isCacheEnabled() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
