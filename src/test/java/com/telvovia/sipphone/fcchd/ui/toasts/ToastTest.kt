/*
 * Checks the in-app toast, which is added as a ToastView to the window manager of the top
 * activity. toasts lists those views, and later advances the main looper clock. Showing again
 * while a toast is shown reuses the same view with the new text and restarts its timer. A tap or
 * the end of the duration removes it, and a system toast clears the in-app toasts. An @After hook
 * hides whatever is left, so no toast carries into the next test.
 */
package com.telvovia.sipphone.fcchd.ui.toasts

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.telvovia.commonlib.ui.ToastWindowManager
import com.telvovia.sipphone.fcchd.AppTestBase
import com.telvovia.sipphone.fcchd.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

class ToastTest : AppTestBase() {
    private fun toasts() =
        Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.filterIsInstance<Toast.ToastView>()

    private fun text(view: View) = view.findViewById<TextView>(R.id.message_text_view).text.toString()

    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @After
    fun hideToasts() = ToastWindowManager.getInstance().hideToasts()

    @Test
    fun toastShowsOverTheTopActivityIsReusedWhileShownAndHidesOnTapOrAfterItsDuration() {
        val top = activity
        Toast.show("Muted", Toast.SHORT_DURATION)
        val toast = toasts().single()
        assertSame(top, toast.context)
        assertEquals("Muted", text(toast))
        // After 1,500 ms the toast is re-shown with a string resource; the same view now reads
        // "Unmute".
        later(1500)
        Toast.show(R.string.notification_action_unmute, Toast.SHORT_DURATION)
        assertSame(toast, toasts().single())
        assertEquals("Unmute", text(toast))
        later(1500)
        assertTrue(toast.isShown)
        // Still shown 1,500 ms after the re-show but gone by 2,000 ms, so the short duration runs
        // from the last show, not the first.
        later(500)
        assertEquals(emptyList<View>(), toasts())

        Toast.show("Recording started", Toast.LONG_DURATION)
        // A tap hides a long toast at once, without waiting for its duration.
        toasts().single().performClick()
        assertEquals(emptyList<View>(), toasts())
    }

    @Test
    fun systemToastShowsItsTextAndClearsTheInAppToasts() {
        activity
        Toast.show("In the app", Toast.LONG_DURATION)
        // The system toast is inflated from the same layout, so its text is found under the same
        // message view id.
        Toast.showSystemToast(activity, "Meeting ended")
        assertEquals(emptyList<View>(), toasts())
        assertEquals("Meeting ended", text(ShadowToast.getLatestToast().view!!))
    }
}
