/*
 * Joins a meeting through the session channel and checks how the app drives Android audio, power,
 * telephony and services around it. The getters read live state on every access: the router's
 * route, the voice controller state, the first int decoded from the mute controller, and the last
 * speaker-control state the app pushed. join grants RECORD_AUDIO before startSession because voice
 * needs it. Time-based behaviour is checked with idleFor, which moves the paused main looper
 * forward, so delays such as the one-minute telephony window are traced in simulated seconds.
 * Service starts and stops are read from queues that are consumed as they are read.
 */
package com.telvovia.sipphone.fcchd.app

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.session.MediaSession
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.telephony.TelephonyManager
import androidx.test.platform.app.InstrumentationRegistry
import com.telvovia.commonlib.media.AudioRouter
import com.telvovia.commonlib.utils.DoubleInt
import com.telvovia.meetingclient.jni.JniConferenceBridge
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniMuteController
import com.telvovia.sipphone.fcchd.AppTestBase
import com.telvovia.sipphone.fcchd.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

class AppMediaTest : AppTestBase() {
    private val app get() = Application.getInstance()
    private val audio get() = app.getSystemService(AudioManager::class.java)!!
    private val router get() = AudioRouter.getInstance()
    private val client get() = JniMeetingClient.Instance.get(-1)!!
    private val voice get() = client.jniVoiceController.state
    private val mute get() = DoubleInt.decodeFirstInt(JniMuteController.getInstance().compoundState)
    private val speakerCtrl get() = lastPushed("onSpeakerCtrlStateUpdated")["state"]

    private fun join(voice: Boolean = true, bluetoothProfile: Int = 0) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        session("startSession", mapOf("accessCode" to "5551234", "name" to "Pat", "voiceRequired" to voice,
            "settingBluetoothProfile" to bluetoothProfile))
    }

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The device is added with notification on, so registered audio device callbacks in the app
     * see it arrive; the next idle delivers it.
     */
    private fun output(type: Int) =
        AudioDeviceInfoBuilder.newBuilder().setType(type).build().also { shadowOf(audio).addOutputDevice(it, true) }

    /**
     * Pause and resume go straight through the instrumentation. The extra second of looper time
     * lets the app's delayed reaction to the change run before the test checks for services.
     */
    private fun background(inBackground: Boolean) {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        if (inBackground) instrumentation.callActivityOnPause(activity) else instrumentation.callActivityOnResume(activity)
        idleFor(1)
    }

    /**
     * Both queues are drained, so each check only sees starts and stops made since the previous
     * check. It passes only one way at a time: at least one start and no stop, or at least one
     * stop and no start.
     */
    private fun assertService(started: Boolean) {
        val starts = generateSequence { shadowOf(app).nextStartedService }.count()
        val stops = generateSequence { shadowOf(app).nextStoppedService }.count()
        assertTrue("$starts starts, $stops stops", if (started) starts > 0 && stops == 0 else stops > 0 && starts == 0)
    }

    @Test
    fun speakerCtrlSwitchesBetweenEarpieceAndSpeakerWhileVoiceIsOpen() {
        join(voice = false)
        assertEquals(1, speakerCtrl)
        session("performSpeakerCtrlAction")
        assertFalse(audio.isSpeakerphoneOn)

        session("startAudio")
        assertEquals(AudioRouter.ROUTE_EARPIECE, router.route)
        assertEquals(2, speakerCtrl)
        session("performSpeakerCtrlAction")
        assertTrue(audio.isSpeakerphoneOn)
        assertEquals(3, speakerCtrl)
        session("performSpeakerCtrlAction")
        assertEquals(AudioRouter.ROUTE_EARPIECE, router.route)
        assertEquals(2, speakerCtrl)
    }

    @Test
    fun voiceOnAHandsetTakesFocusEarpieceProximityLockAndMediaSession() {
        join()
        val request = shadowOf(audio).lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, request.audioAttributes.usage)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertEquals(AudioRouter.ROUTE_EARPIECE, router.route)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        // The media session is held in a static field, so it is read by reflection. The platform
        // session's callback stub is then called directly, the way a media button press would
        // reach it.
        val field = AppMediaSession::class.java.getDeclaredField("voipMediaSession").apply { isAccessible = true }
        val mediaSession = field.get(null) as MediaSessionCompat
        assertTrue(mediaSession.isActive)
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }
            .get(mediaSession.mediaSession)
        val before = mute
        // Each press flips the decoded value: starting from 0, onPlay gives 1 and onPause brings
        // it back to 0. This only holds while the value is 0 or 1.
        for (button in listOf("onPlay", "onPause")) {
            stub.javaClass.getMethod(button, String::class.java, Int::class.java, Int::class.java)
                .apply { isAccessible = true }.invoke(stub, app.packageName, 0, 0)
            idle()
            assertEquals(button, if (button == "onPlay") 1 - before else before, mute)
        }

        // Stopping audio undoes every step of the start: the static session is cleared, the wake
        // lock is released, the mode returns to normal and the same focus request that was granted
        // is abandoned.
        session("stopAudio")
        assertNull(field.get(null))
        assertFalse(wakeLock.isHeld)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals(request, shadowOf(audio).lastAbandonedAudioFocusRequest)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun voiceOnATabletUsesTheSpeakerUntilAHeadsetIsUnplugged() {
        join()
        assertTrue(audio.isSpeakerphoneOn)
        assertFalse(ShadowPowerManager.getLatestWakeLock()?.isHeld == true)
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        idle()
        assertFalse(audio.isSpeakerphoneOn)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun headsetsAndTheBluetoothSettingTakeTheVoiceRoute() {
        // A wired headset takes the route away from the tablet speaker, both when it arrives
        // mid-meeting and when it is already attached at join.
        join()
        val headset = output(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        idle()
        assertFalse(audio.isSpeakerphoneOn)
        assertEquals(AudioRouter.ROUTE_WIRED_HEADSET, router.route)
        session("endSession")
        join()
        assertFalse(audio.isSpeakerphoneOn)
        session("endSession")
        shadowOf(audio).removeOutputDevice(headset, true)

        // With both SCO and A2DP outputs present, the route is bluetooth for either setting. Only
        // with setting 0 is the SCO device made the communication device; with 1 it stays null.
        val sco = output(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        join(bluetoothProfile = 1)
        assertEquals(AudioRouter.ROUTE_BLUETOOTH, router.route)
        assertNull(audio.communicationDevice)
        session("endSession")
        join(bluetoothProfile = 0)
        assertEquals(AudioRouter.ROUTE_BLUETOOTH, router.route)
        assertEquals(sco, audio.communicationDevice)
    }

    @Test
    fun phoneCallInterruptsTheMeetingUnlessDisabledForAMinute() {
        join()
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java)!!)
        // Each call state change idles one second, so the listener has run before the assertions.
        fun call(state: Int) = telephony.setCallState(state).also { idleFor(1) }
        // An off-hook call drops voice to 0 and puts the client on hold; going idle restores both.
        // If audio was stopped first, the call ending does not reopen it.
        call(TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals(0, voice)
        assertEquals(JniMeetingClient.STATE_ON_HOLD, client.state)
        call(TelephonyManager.CALL_STATE_IDLE)
        assertEquals(1, voice)
        assertEquals(JniMeetingClient.STATE_IN_MEETING, client.state)
        session("stopAudio")
        call(TelephonyManager.CALL_STATE_RINGING)
        call(TelephonyManager.CALL_STATE_IDLE)
        assertEquals(0, voice)
        session("startAudio")

        // After disabling, 58 seconds plus the helper's one second keeps the call inside the
        // minute, so voice stays at 1. A fresh disable followed by 60 seconds is past the window,
        // so the call interrupts again.
        AppMediaSession.disableTelephonyInterruption()
        idleFor(58)
        call(TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals(1, voice)
        call(TelephonyManager.CALL_STATE_IDLE)
        AppMediaSession.disableTelephonyInterruption()
        idleFor(60)
        call(TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals(0, voice)
        call(TelephonyManager.CALL_STATE_IDLE)
        assertEquals(1, voice)
    }

    @Test
    fun backgroundServiceShowsTheMeetingWhileInBackground() {
        join()
        assertService(started = false)
        background(true)
        val intent = shadowOf(app).peekNextStartedService()
        assertEquals(BackgroundService::class.java.name, intent.component!!.className)
        assertService(started = true)
        // Robolectric only records service starts, so the service is built by hand from the
        // recorded intent and sent its start command.
        val service = Robolectric.buildService(BackgroundService::class.java, intent).create()
        // Each start the app asks for reaches the service, as on a device.
        fun notification(): Notification {
            generateSequence { shadowOf(app).nextStartedService }.forEach { service.startCommand(0, 1) }
            return shadowOf(service.get()).lastForegroundNotification
        }
        service.startCommand(0, 1)
        val shown = notification()
        assertEquals(app.getString(R.string.notification_voip_call_title), shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_voip_call_text, app.getString(R.string.app_name)),
            shown.extras.getString(Notification.EXTRA_TEXT))
        val before = mute
        val actions = listOf(R.string.notification_action_unmute, R.string.notification_action_mute)
        // The title is chosen by using the decoded mute value as an index into this two-entry
        // list, so a value of 0 expects the first string. Sending the action flips the value, and
        // the rebuilt notification shows the other title.
        assertEquals(app.getString(actions[before]), shown.actions.single().title)
        shown.actions.single().actionIntent.send()
        idle()
        assertEquals(1 - before, mute)
        assertEquals(app.getString(actions[1 - before]), notification().actions.single().title)
        // Listening mode 3 swaps the single action for ask-question, and mode 2 leaves the
        // notification with no actions at all.
        JniConferenceBridge.setListeningMode(3)
        assertEquals(app.getString(R.string.notification_action_ask_question), notification().actions.single().title)
        JniConferenceBridge.setListeningMode(2)
        assertNull(notification().actions)

        // Returning to the foreground stops the service. Ending the session stops it too, and
        // joining without voice while still paused starts it again.
        background(false)
        assertService(started = false)
        service.destroy()
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        background(true)
        assertService(started = true)
        session("endSession")
        assertService(started = false)
        join(voice = false)
        assertService(started = true)
        // Removing the task from a freshly built service ends the meeting, which leaves the client
        // in the lobby state.
        Robolectric.buildService(BackgroundService::class.java, intent).create().get().onTaskRemoved(null)
        assertEquals(JniMeetingClient.STATE_LOBBY, JniMeetingClient.Instance.state)
    }
}
