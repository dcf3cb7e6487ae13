/*
 * Random non-negative ints from a fresh UUID's hash.
 */
package com.telvovia.commonlib.utils;

import java.util.UUID;

public final class Uuid {
    private Uuid() {
    }

    /**
     * A random non-negative int.
     */
    public static int genAbsIntUuid() {
        // Clearing the sign bit maps a negative hash, e.g. -1, to 2147483647.
        return UUID.randomUUID().hashCode() & Integer.MAX_VALUE;
    }
}
