/*
 * Provides a base for channels tied to a FlutterActivity. initialize and destroy wrap the subclass
 * hooks and keep the initialized flag in step. Protected MethodCall extensions read typed
 * arguments with fallbacks when an argument is missing or null.
 */
package com.telvovia.sipphone.fcchd.channels

import com.telvovia.sipphone.fcchd.ui.activities.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall

abstract class Channel(val flutterActivity: FlutterActivity) {

    var initialized = false
        private set

    var verboseLogging = false
        private set

    /**
     * The flag is set only after doInitialize returns, so it stays false if doInitialize throws.
     */
    fun initialize(flutterEngine: FlutterEngine) {
        doInitialize(flutterEngine)
        initialized = true
    }

    /**
     * The flag is cleared before doDestroy runs, so it reads false even if doDestroy throws.
     */
    open fun destroy() {
        initialized = false
        doDestroy()
    }

    abstract fun doInitialize(flutterEngine: FlutterEngine)
    abstract fun doDestroy()

    /**
     * A missing or null argument yields defaultValue. A non-Boolean value throws
     * ClassCastException.
     */
    protected fun MethodCall.readBoolArgument(name: String, defaultValue: Boolean = false): Boolean {
        return argument(name) ?: defaultValue
    }

    /**
     * Reading as Number accepts both Integer and Long from the Flutter codec. A long value above
     * the Int range is truncated by toInt().
     */
    protected fun MethodCall.readIntArgument(name: String, defaultValue: Int = 0): Int {
        return argument<Number>(name)?.toInt() ?: defaultValue
    }

    protected fun MethodCall.readLongArgument(name: String, defaultValue: Long = 0): Long {
        return argument<Number>(name)?.toLong() ?: defaultValue
    }

    protected fun MethodCall.readStringArgument(name: String): String {
        return argument<String>(name) ?: ""
    }

    protected fun MethodCall.readIntArrayArgument(name: String): IntArray {
        val result = mutableListOf<Int>()
        val array = argument<List<Any>>(name)
        // Null elements are dropped, and a non-Number element throws ClassCastException. For
        // example, [1, null, 3] gives [1, 3], and a missing argument gives an empty array.
        array?.filterNotNull()?.forEach { result.add((it as Number).toInt()) }
        return result.toIntArray()
    }

    protected fun MethodCall.readLongArrayArgument(name: String): LongArray {
        val result = mutableListOf<Long>()
        val array = argument<List<Any>>(name)
        array?.filterNotNull()?.forEach { result.add((it as Number).toLong()) }
        return result.toLongArray()
    }

    /**
     * A missing argument yields an empty map.
     */
    protected fun MethodCall.readStringMapArgument(name: String): Map<String, String> {
        return argument(name) ?: emptyMap()
    }

}
