package com.telvovia.commonlib.utils;

/**
 * Two ints packed into one long: the first in the high 32 bits, the second in the low 32 bits.
 */
public final class DoubleInt {
    private DoubleInt() {
    }

    public static long encode(int first, int second) {
        return (((long) first) << 32) | (second & 0xFFFFFFFFL);
    }

    public static int decodeFirstInt(long value) {
        return (int) (value >>> 32);
    }

    public static int decodeSecondInt(long value) {
        return (int) value;
    }
}
