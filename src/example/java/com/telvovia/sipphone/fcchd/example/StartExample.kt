/*
 * Starts the app under Robolectric from a launcher intent and follows each started intent until a
 * FlutterActivity is up. It then stands in for the Dart side through that activity's Dart
 * executor. One local helper prints each call, sends it, drains the main looper, then prints the
 * reply. The calls run in a fixed order: general queries, then a session that opens with one
 * participant already present, is queried and is ended.
 */
package com.telvovia.sipphone.fcchd.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.telvovia.meetingclient.jni.JniConferenceBridge
import com.telvovia.sipphone.fcchd.ui.activities.FlutterActivity
import com.telvovia.sipphone.fcchd.ui.activities.IntentsReceiverActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric launches the app as a launcher does, then this plays the Dart side on
 * both channels and prints each reply and each event the app pushes.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val launcherIntent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), IntentsReceiverActivity::class.java.name)
        var activity: Activity = Robolectric.buildActivity(IntentsReceiverActivity::class.java, launcherIntent).setup().get()
        println("activity: ${activity.javaClass.simpleName}")
        // Each hop builds the activity that the previous one started. An activity that starts
        // nothing fails the test through error() rather than looping forever.
        while (activity !is FlutterActivity) {
            val next = shadowOf(activity).nextStartedActivity ?: error("${activity.javaClass.simpleName} started nothing")
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(next.component!!.className) as Class<out Activity>
            activity = Robolectric.buildActivity(activityClass, next).setup().get()
            println("activity: ${activity.javaClass.simpleName}")
        }

        val dart = activity.flutterEngine.dartExecutor
        // Pushed events print indented. substringAfter('/') shortens
        // "com.telvovia.sipphone.fcchd/sessionChannel" to "sessionChannel".
        dart.setPlatformCallListener { println("  event  ${it.channel.substringAfter('/')} ${it.call.method} ${it.call.arguments}") }
        fun call(channel: String, method: String, arguments: Map<String, Any>? = null) {
            println("call   ${channel.substringAfter('/')} $method ${arguments ?: ""}")
            val reply = dart.invokeFromDart(channel, method, arguments)
            // Runs work the app posted to the main thread during the call, so its events print
            // before the reply line.
            shadowOf(Looper.getMainLooper()).idle()
            println("  reply  $reply")
        }

        call(GENERAL, "getFlavor")
        call(GENERAL, "getAppVersion")
        call(GENERAL, "formatPhoneNumber", mapOf("phoneNumber" to "2015550123", "countryIsoCode" to "US", "completeIntNumber" to false))

        // Someone is already in the conference when the host joins it.
        JniConferenceBridge.join("Ann Lee", "ann@example.com", false)
        // Sent after the bridge join above, so the host's session starts with Ann Lee already in
        // it.
        call(SESSION, "startSession", mapOf("accessCode" to "5551234", "pin" to "4321", "name" to "Sam Host",
            "email" to "sam@example.com", "voiceRequired" to false, "attrShowAllParticipants" to true))
        call(SESSION, "requestState")
        call(SESSION, "requestAttendees", mapOf("firstIndex" to 0, "lastIndex" to 9))
        call(SESSION, "endSession", mapOf("endMeeting" to true))
    }

    private companion object {
        const val GENERAL = "com.telvovia.sipphone.fcchd/generalChannel"
        const val SESSION = "com.telvovia.sipphone.fcchd/sessionChannel"
    }
}
