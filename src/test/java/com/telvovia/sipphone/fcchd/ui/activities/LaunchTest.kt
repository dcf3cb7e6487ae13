/*
 * Follows the launch chain with Robolectric: IntentsReceiverActivity turns a launcher or deep-link
 * intent into a LaunchActivity intent, and LaunchActivity turns that into a FlutterActivity intent
 * or into an intent it was given. The start helper builds an activity through setup, asserts that
 * it is finishing, and returns the next intent it started, or null. A further test checks that the
 * main activity shows over the lock screen only while a session's meeting client exists.
 */
package com.telvovia.sipphone.fcchd.ui.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.WindowManager
import com.telvovia.sipphone.fcchd.AppTestBase
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTestBase() {

    private fun <T : Activity> start(activityClass: Class<T>, intent: Intent): Intent? {
        val started = Robolectric.buildActivity(activityClass, intent).setup().get()
        assertTrue(started.isFinishing)
        return shadowOf(started).nextStartedActivity
    }

    @Test
    fun launcherGoesThroughLaunchActivityToFlutterActivityWithBothChannels() {
        val launchIntent = start(IntentsReceiverActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))!!
        assertEquals(LaunchActivity::class.java.name, launchIntent.component!!.className)
        val flutterIntent = start(LaunchActivity::class.java, launchIntent)!!
        assertEquals(FlutterActivity::class.java.name, flutterIntent.component!!.className)

        // The FlutterActivity built from that intent must answer on both the general and the
        // session channel; with no session the attendee count is 0, and the activity asks for
        // portrait.
        val flutterActivity = Robolectric.buildActivity(FlutterActivity::class.java, flutterIntent).setup().get()
        val dart = flutterActivity.flutterEngine.dartExecutor
        assertEquals(DartExecutor.Reply.SUCCESS, dart.invokeFromDart(GENERAL_CHANNEL, "getFlavor", null).kind)
        assertEquals(0, dart.invokeFromDart(SESSION_CHANNEL, "requestAttendeesCount", null).value)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, flutterActivity.requestedOrientation)
        flutterActivity.finish()
    }

    @Test
    fun deepLinkIsParsedAndALaunchIntentIsStartedAsGiven() {
        val given = Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8080/"))
        // The deep link carries launchType=1 and an extra launch intent; the receiver passes the
        // data on to LaunchActivity but strips that extra.
        val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("fcchd://open?launchType=1"))
            .putExtra(LaunchActivity.EXTRA_LAUNCH_INTENT, given)
        val launchIntent = start(IntentsReceiverActivity::class.java, deepLink)!!
        assertEquals(deepLink.data, launchIntent.data)
        assertFalse(launchIntent.hasExtra(LaunchActivity.EXTRA_LAUNCH_INTENT))
        assertEquals(FlutterActivity::class.java.name, start(LaunchActivity::class.java, launchIntent)!!.component!!.className)

        // With getLaunchIntent, LaunchActivity starts the given intent as it is, so it has no
        // component and keeps the given URI.
        val started = start(LaunchActivity::class.java, LaunchActivity.getLaunchIntent(activity, given))!!
        assertSame(null, started.component)
        assertEquals(given.data, started.data)

        // An intent with neither deep-link data nor a launch extra starts nothing, though the
        // activity still finishes.
        assertNull(start(LaunchActivity::class.java, Intent(activity, LaunchActivity::class.java)))
    }

    @Test
    fun shownOverTheLockScreenWhileAMeetingClientExists() {
        fun showsWhenLocked() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED != 0
        assertTrue(!showsWhenLocked())
        session("startSession", mapOf("accessCode" to "100200", "name" to "Pat"))
        assertTrue(showsWhenLocked())
        session("endSession", mapOf("endMeeting" to false))
        assertTrue(!showsWhenLocked())
    }
}
