/*
 * Stores one correlation id per thread, creating one on first read and dropping it on clear.
 */
package io.selmevik.logging.util;

import java.util.UUID;

/**
 * Holds the correlation id of the current thread.
 */
public final class CorrelationIdContext {

    private static final ThreadLocal<String> CORRELATION_ID = new ThreadLocal<>();

    public static void setCorrelationId(String correlationId) {
        CORRELATION_ID.set(correlationId);
    }

    public static String getCorrelationId() {
        // An empty slot gets a random UUID that is stored, so later reads on this thread return
        // that same id.
        if (CORRELATION_ID.get() == null) {
            CORRELATION_ID.set(UUID.randomUUID().toString());
        }
        return CORRELATION_ID.get();
    }

    public static void clearCorrelationId() {
        CORRELATION_ID.remove();
    }
}
