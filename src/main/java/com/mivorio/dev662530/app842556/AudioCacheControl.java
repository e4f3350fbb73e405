package com.mivorio.dev662530.app842556;

/** The offline cache as the screens hold it while bound; AudioCacheService is its implementation. */
public interface AudioCacheControl {
}
