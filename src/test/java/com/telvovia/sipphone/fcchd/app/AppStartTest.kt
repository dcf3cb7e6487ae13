/*
 * Checks start-up wiring: which general-channel settings the app reports, and whether the
 * application registers its becoming-noisy receiver and phone-state listener before any activity
 * exists. The second test builds its own activity controller and calls invokeFromDart directly,
 * without the base class's idle, so it controls exactly when the looper runs. Its flow is: start a
 * session while in the foreground, pause, wait a second, see the background service start, then
 * end the session and see the service stop.
 */
package com.telvovia.sipphone.fcchd.app

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.telephony.TelephonyManager
import com.telvovia.sipphone.fcchd.AppTestBase
import com.telvovia.sipphone.fcchd.ui.activities.FlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class AppStartTest : AppTestBase() {

    @Test
    fun generalChannelSettingsComeFromTheSettingsResource() {
        val settings = mapOf(
            "getConfigUrl" to "http://localhost:8080/config",
            "getStoreUrl" to "http://localhost:8080/store",
            "getWebSiteUrl" to "http://localhost:8080/",
            "getForgotPasswordUrl" to "http://localhost:8080/forgot-password",
            "getTermsOfServiceUrl" to "http://localhost:8080/terms-of-service",
            "getIssueTrackerUrl" to "http://localhost:8080/issues",
            "getRecordingPlayerUrl" to "http://localhost:8080/recordings",
            "getServerApiClientId" to "fcchd-dev",
            "getServerApiSecretKey" to "fcchd-dev-secret",
            "getFlavor" to 1,
            "getDebug" to false,
            "getAppVersion" to "1.0.0"
        )
        // The method name is passed as the assertion message, so a failure names the setting that
        // differed.
        settings.forEach { (method, expected) -> assertEquals(method, expected, general(method).value) }
    }

    @Test
    fun applicationWiresMediaSessionPhoneStateAndBackgroundService() {
        // These registrations are checked on the application alone, which shows they exist before
        // the activity is created.
        val application = RuntimeEnvironment.getApplication() as Application
        assertTrue(shadowOf(application).hasReceiverForIntent(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)))
        assertNotNull(shadowOf(application.getSystemService(TelephonyManager::class.java)).listener)

        val controller = Robolectric.buildActivity(FlutterActivity::class.java).setup()
        val dart = controller.get().flutterEngine.dartExecutor
        dart.invokeFromDart(SESSION_CHANNEL, "startSession", mapOf("accessCode" to "300400", "name" to "Lee"))
        // No service starts while the activity is still in the foreground.
        assertNull(shadowOf(application).nextStartedService)

        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The start comes only after the pause and one second of looper time.
        assertEquals(BackgroundService::class.java.name, shadowOf(application).nextStartedService.component!!.className)

        // Stop records left over from earlier steps are drained, so the next one read comes from
        // endSession.
        while (shadowOf(application).nextStoppedService != null) continue
        dart.invokeFromDart(SESSION_CHANNEL, "endSession", mapOf("endMeeting" to false))
        assertEquals(BackgroundService::class.java.name, shadowOf(application).nextStoppedService.component!!.className)
        controller.stop().destroy()
    }
}
