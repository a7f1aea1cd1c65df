package com.obmeren.badshahheartless;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique PendingIntent request codes: PendingIntent matching ignores extras. */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
