package com.telvovia.commonlib.utils;

/**
 * Debug assertions: a failed one is logged with its stack trace and execution goes on.
 */
public final class Assert {
    private static final Log.Logger LOGGER = new Log.Logger(Assert.class);

    private Assert() {
    }

    public static void ASSERT() {
        ASSERT(false);
    }

    public static void ASSERT(boolean condition) {
        if (!condition) {
            LOGGER.e("Assertion failed", new AssertionError());
        }
    }
}
