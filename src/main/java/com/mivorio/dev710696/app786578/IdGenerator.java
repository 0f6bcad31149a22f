/*
 * Hands out distinct int codes across the whole process; the atomic counter keeps concurrent
 * callers from getting the same code.
 */
package com.mivorio.dev710696.app786578;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    // Seeded from the clock, so codes differ from PendingIntents left by an earlier process.
    private static final AtomicInteger nextId = new AtomicInteger((int)(System.currentTimeMillis() & 0xFFFFFF));

    /**
     * Gives a new request code on every call.
     */
    public static int next() {
        // The masked seed is below 2^24, so the counter overflows only after about two billion
        // calls.
        return nextId.incrementAndGet();
    }
}
