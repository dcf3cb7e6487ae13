/*
 * Tests ToastWindowManager's per-stack queueing with Robolectric's clock: a toast counts as shown
 * only if the manager reports it and its view is in the activity's window manager. Each stack
 * shows one toast at a time, a newer one replacing the older, and each toast is hidden after the
 * duration of its latest show.
 */
package com.telvovia.commonlib.ui

import android.view.View
import android.widget.TextView
import com.telvovia.sipphone.fcchd.AppTestBase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

class ToastWindowManagerTest : AppTestBase() {
    private val manager = ToastWindowManager.getInstance()

    private fun show(view: View, stack: Int, duration: Long) =
        manager.showToast(ToastWindowManager.Builder().setView(view).setStack(stack).setDuration(duration).build())

    private fun shown(vararg views: View) = views.map {
        manager.isToastShown(it) && it in Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views
    }

    private fun later(millis: Long) = shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(millis))

    @After
    fun hideToasts() = manager.hideToasts()

    @Test
    fun aStackShowsOneToastAtATimeEachHiddenAfterItsOwnDuration() {
        val (first, other, next) = List(3) { TextView(activity) }
        show(first, 1, 1000)
        show(other, 2, 3000)
        later(500)
        // At 500 ms, next on stack 1 replaces first, while other on stack 2 stays.
        show(next, 1, 1000)
        assertEquals(listOf(false, true, true), shown(first, other, next))
        later(700)
        // At 1200 ms, next has run 700 of its 1000 ms.
        assertEquals(listOf(false, true, true), shown(first, other, next))
        later(300)
        // At 1500 ms, next's own 1000 ms have passed; other has 1500 ms left.
        assertEquals(listOf(false, true, false), shown(first, other, next))
        // Re-showing other on stack 1 for 500 ms hides it at 2000 ms, although its earlier 3000 ms
        // show still had 1000 ms left.
        show(other, 1, 500)
        later(500)
        assertEquals(listOf(false, false, false), shown(first, other, next))
    }
}
