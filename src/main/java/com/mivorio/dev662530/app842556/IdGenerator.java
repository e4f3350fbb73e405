package com.mivorio.dev662530.app842556;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids that differ on every call, for notifications and PendingIntent request codes. */
public class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        return last.incrementAndGet();
    }
}
