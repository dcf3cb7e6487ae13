/*
 * Robolectric tests of five action view controllers on one test view that shows the compound state
 * as visibility, enabled and activated. As a participant every action is hidden and disabled; as
 * host each is visible and enabled, a tap activates it, and while detached the view keeps its old
 * state until reattachment refreshes it. A controller created on an already attached view must
 * still follow meeting changes.
 */
package com.telvovia.meetingclient.jni.views.controllers.actionables

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.telvovia.meetingclient.jni.JniConferenceBridge
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniMeetingParams
import com.telvovia.meetingclient.jni.model.MeetingAttributes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActionViewControllersTest {
    /**
     * Maps the compound state onto standard View properties so the tests can check it with View
     * getters.
     */
    class ActionView(context: Context) : View(context), JniActionView {
        override fun setCompoundState(compoundState: Int) {
            visibility = if (CompoundState.isVisible(compoundState)) VISIBLE else GONE
            isEnabled = CompoundState.isEnabled(compoundState)
            isActivated = CompoundState.isActivated(compoundState)
        }
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = FrameLayout(activity).also { activity.setContentView(it) }

    /**
     * Factories rather than instances, so each join gets fresh controllers bound to new views.
     */
    private val controllers = listOf<(ActionView) -> JniActionViewController>(
        { JniHoldActionViewController(it) },
        { JniLockConferenceActionViewController(it) },
        { JniRecordActionViewController(it) },
        { JniQaActionViewController(it) },
        { JniGroupLectureMuteActionViewController(it) })

    /**
     * A moderator PIN is what makes the user host; the recording attribute is set so the record
     * action has a meeting setting to work from.
     */
    private fun join(host: Boolean) = JniMeetingClient.Instance.createAndStartMeeting(JniMeetingParams.Builder()
        .setMeetingId("4455").setCallingName("Ann").setEmail("ann@example.com")
        .setModeratorPin(if (host) "9876" else null)
        .setAttributes(MeetingAttributes().apply { putAttribute(MeetingAttributes.RecordingAttribute(1)) })
        .build())

    @After
    fun leave() {
        root.removeAllViews()
        // Destroying the client and resetting the bridge lets the next join in the same test start
        // from a clean meeting.
        JniMeetingClient.Instance.leaveMeetingAndDestroy(JniMeetingClient.SessionCloseReason(0))
        JniConferenceBridge.reset()
    }

    @Test
    fun participantSeesNothingHostTapsAndViewFollowsOnlyWhileAttached() {
        join(host = false)
        controllers.forEach { make ->
            val view = ActionView(activity).also { root.addView(it) }
            // Here the view is attached before the controller exists, so state is applied through
            // the controller's first update.
            make(view)
            assertEquals(View.GONE, view.visibility)
            assertFalse(view.isEnabled)
        }
        // leave() also runs after the test; the participant meeting is ended here so the host can
        // join next.
        leave()

        join(host = true)
        controllers.forEachIndexed { i, make ->
            val view = ActionView(activity)
            // Created before attachment, so the view gets its state only when added below.
            val controller = make(view)
            root.addView(view)
            assertTrue("$i", view.isShown && view.isEnabled && !view.isActivated)
            // The click listener set by the controller performs the action.
            view.performClick()
            assertTrue("$i", view.isActivated)
            root.removeView(view)
            // Performing again while detached changes the meeting, but the view is not updated and
            // keeps showing activated.
            controller.performAction()
            assertTrue("$i", view.isActivated)
            root.addView(view)
            // Reattaching pulls the current state, now not activated.
            assertFalse("$i", view.isActivated)
            root.removeView(view)
        }
    }

    @Test
    fun controllerMadeOnAnAttachedViewFollowsTheMeeting() {
        join(host = true)
        val view = ActionView(activity).also { root.addView(it) }
        // The view is already attached, so the controller's listeners start at its first update
        // rather than at an attach event.
        JniLockConferenceActionViewController(view)
        // The lock is changed through the session controller, not the view, so only the
        // controller's listener can update it.
        JniMeetingClient.Instance.get(8).jniSessionController.toggleLock()
        assertTrue(view.isActivated)
    }
}
