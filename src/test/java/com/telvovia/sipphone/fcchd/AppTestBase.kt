/*
 * Gives every Robolectric test one FlutterActivity and a way to call its two method channels the
 * way the Dart side would. The activity getter builds and sets up the activity on first read and
 * caches the controller, so dart, general, session and call all reach the same engine. Every
 * channel call drains the main looper before returning, so handler work the app posts has run by
 * the time a test reads the reply or the pushed calls. After each test the meeting is left first,
 * then the activity is torn down, and only then is the conference bridge reset.
 */
package com.telvovia.sipphone.fcchd

import android.os.Looper
import com.telvovia.meetingclient.jni.JniConferenceBridge
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.sipphone.fcchd.ui.activities.FlutterActivity
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts FlutterActivity as the app does and plays the Dart side on its channels. The meeting
 * client and the conference are static, so each test leaves them empty.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    private var controller: ActivityController<FlutterActivity>? = null

    /**
     * Built on first read rather than in a setup method, so anything a test does before its first
     * channel call, such as granting a permission, is already in place when the activity starts.
     */
    val activity: FlutterActivity
        get() = (controller ?: Robolectric.buildActivity(FlutterActivity::class.java).setup().also { controller = it }).get()

    val dart: DartExecutor
        get() = activity.flutterEngine.dartExecutor

    fun general(method: String, arguments: Map<String, Any?>? = null): DartExecutor.Reply =
        call(GENERAL_CHANNEL, method, arguments)

    fun session(method: String, arguments: Map<String, Any?>? = null): DartExecutor.Reply =
        call(SESSION_CHANNEL, method, arguments)

    fun call(channel: String, method: String, arguments: Map<String, Any?>?): DartExecutor.Reply {
        val reply = dart.invokeFromDart(channel, method, arguments)
        idle()
        return reply
    }

    /**
     * The arguments of every call the app pushed with this method name, oldest first.
     */
    @Suppress("UNCHECKED_CAST")
    fun pushed(method: String): List<Map<String, Any?>> =
        dart.platformCalls.filter { it.call.method == method }.map { it.call.arguments as Map<String, Any?> }

    fun lastPushed(method: String): Map<String, Any?> = pushed(method).last()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun leaveConference() {
        JniMeetingClient.Instance.leaveMeetingAndDestroy(JniMeetingClient.SessionCloseReason(0))
        // The safe calls matter because a test that never read activity has no controller to tear
        // down.
        controller?.pause()?.stop()?.destroy()
        JniConferenceBridge.reset()
        idle()
    }

    companion object {
        const val GENERAL_CHANNEL = "com.telvovia.sipphone.fcchd/generalChannel"
        const val SESSION_CHANNEL = "com.telvovia.sipphone.fcchd/sessionChannel"
    }
}
