/*
 * Batches runnables posted to a Handler into one scheduled run, keeping each runnable instance at
 * most once per batch. post queues the runnable and schedules the shared runnable if no run is
 * pending, with a delay chosen by the policy. onRun runs the whole batch. cancel, forceRun and
 * reset change the queue and the pending run.
 */
package com.telvovia.sipphone.fcchd.utils

import android.os.Handler
import android.os.SystemClock
import kotlin.math.max
import kotlin.math.min

class TimedHandler(
    private val handler: Handler,
    private val interval: Long,
    private val policy: TimedHandler.Policy
) {
    enum class Policy {
        DEFAULT,

        // RUN_ASAP - Run as soon as possible.
        RUN_ASAP,

        // RUN_ALAP - Run as late as possible, after the full interval.
        RUN_ALAP
    }

    private var isQueued = false
    private var runTime = 0L
    private val runnable = Runnable { onRun() }
    private val queuedRunnables = ArrayList<Runnable>()
    private val lockedRunnables = ArrayList<Runnable>()

    fun post(runnable: Runnable) {
        // Duplicates are detected by identity, so posting the same instance twice before a run
        // executes it once.
        if (queuedRunnables.none { it === runnable }) {
            queuedRunnables.add(runnable)
        }

        if (!isQueued) {
            when (policy) {
                Policy.DEFAULT -> {
                    val now = SystemClock.elapsedRealtime()
                    // DEFAULT waits out the rest of the interval since the last run, clamped to
                    // 0..interval. With interval 1000, last run at 5000 and now 5300, the delay is
                    // (1000-5300)+5000 = 700. A runTime of 0 means no run yet, so it runs at once.
                    val delay = if (runTime > 0L) {
                        min(max((interval - now) + runTime, 0L), interval)
                    } else {
                        0L
                    }
                    // isQueued stores whether the handler accepted the post, so a failed post lets
                    // the next call try again.
                    isQueued = handler.postDelayed(this.runnable, delay)
                }
                Policy.RUN_ASAP -> {
                    isQueued = handler.postDelayed(this.runnable, 0L)
                }
                Policy.RUN_ALAP -> {
                    isQueued = handler.postDelayed(this.runnable, interval)
                }
            }
        }
    }

    fun forceRun() {
        handler.removeCallbacks(runnable)
        isQueued = ((queuedRunnables.size > 0) and (handler.post(runnable)))
    }

    fun cancel(runnable: Runnable) {
        queuedRunnables.remove(runnable)
        // The scheduled run is removed only once the queue is empty, so other runnables still run
        // on time.
        if (queuedRunnables.size == 0) {
            handler.removeCallbacks(this.runnable)
            isQueued = false
        }
    }

    fun reset(){
        isQueued = false
        runTime = 0L
        queuedRunnables.clear()
        handler.removeCallbacks(runnable)
    }

    private fun onRun() {
        isQueued = false
        // This timestamp is the reference point for the DEFAULT delay of the next post.
        runTime = SystemClock.elapsedRealtime()
        // The batch is moved out first, so a runnable that calls post during the run lands in a
        // fresh queue. Because isQueued is already false, that schedules a new run.
        lockedRunnables.addAll(queuedRunnables)
        queuedRunnables.clear()

        for (runnable in lockedRunnables) {
            runnable.run()
        }
        lockedRunnables.clear()
    }
}
