package com.telvovia.commonlib.utils;

/**
 * Logging facade over android.util.Log. Each Logger tags its lines with the simple name of the
 * class it was made for.
 */
public final class Log {
    private Log() {
    }

    public static class Logger {
        private final String mTag;

        public Logger(Class<?> cls) {
            mTag = cls.getSimpleName();
        }

        public void d(String msg) {
            android.util.Log.d(mTag, String.valueOf(msg));
        }

        public void i(String msg) {
            android.util.Log.i(mTag, String.valueOf(msg));
        }

        public void e(String msg) {
            android.util.Log.e(mTag, String.valueOf(msg));
        }

        public void e(String msg, Throwable throwable) {
            android.util.Log.e(mTag, String.valueOf(msg), throwable);
        }
    }
}
