/*
 * Sets up the app process: on creation it initializes the media session, forwards phone call state
 * to it, and registers meeting-client listeners. Client creation, destruction and state changes,
 * voice-controller events, qualifying attendee-controller events and foreground switches all end
 * in BackgroundService.update(), so the service is refreshed from one entry point. The companion
 * gives typed access to the singleton and starts or stops services in the way the API level
 * requires.
 */
package com.telvovia.sipphone.fcchd.app

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.telvovia.commonlib.utils.Log
import com.telvovia.meetingclient.jni.JniMeetingClient

/**
 * The app's process-wide state: wires the media session, the phone call state and the background
 * service when the process starts.
 */
class Application : com.telvovia.commonlib.application.Application() {

    /**
     * A missing UI mode service yields null, which makes the comparison false.
     */
    val isCarUiModeActive: Boolean
        get() = (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?)?.currentModeType ==
                Configuration.UI_MODE_TYPE_CAR

    fun isDebug(): Boolean {
        // Reads the FLAG_DEBUGGABLE bit of the installed application info.
        return (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    override fun onCreate() {
        super.onCreate()
        AppMediaSession.initialize()
        listenToPhoneState()
        // jniMeetingClientListener is declared further down, but Kotlin runs property initializers
        // in the constructor, before onCreate, so it is set by now.
        JniMeetingClient.Instance.addListener(jniMeetingClientListener)
        // The notification's mute action follows the client's own mute state, as MuteSessionControl does.
        JniMeetingClient.Instance.addAttendeeControllerListener { _, _, flags -> if ((flags and 2) != 0) BackgroundService.update() }
        // Every voice-controller event refreshes the service, without looking at its arguments.
        JniMeetingClient.Instance.addVoiceControllerListener { _, _ -> BackgroundService.update() }
    }

    override fun onForegroundStateChanged(inForeground: Boolean) {
        // Refreshes the service on each switch between foreground and background.
        BackgroundService.update()
    }

    @Suppress("DEPRECATION")
    private fun listenToPhoneState() {
        // Without a telephony service, call state is not tracked at all.
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return
        try {
            // The listener is anonymous and never unregistered, so it lives as long as the
            // process; the deprecated listen API is why the suppression is needed.
            telephonyManager.listen(object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    // Only the call state is passed on; the phone number is ignored.
                    AppMediaSession.handleOnPhoneStateChange(state)
                }
            }, PhoneStateListener.LISTEN_CALL_STATE)
        } catch (e: SecurityException) {
            // Without READ_PHONE_STATE phone calls don't interrupt the meeting.
            LOGGER.e("Failed to listen to the phone call state", e)
        }
    }

    private val jniMeetingClientListener = object : JniMeetingClient.InstanceListenerImpl() {
        override fun onJniMeetingClientCreated(jniClient: JniMeetingClient) {
            BackgroundService.update()
        }

        override fun onJniMeetingClientDestroyed() {
            BackgroundService.update()
        }

        override fun onStateChanged(jniClient: JniMeetingClient, state: Int, flags: Int) {
            BackgroundService.update()
        }
    }

    companion object {
        private val LOGGER = Log.Logger(Application::class.java)

        /**
         * The cast assumes this subclass is the running Application; with the plain commonlib one
         * it fails.
         */
        fun getInstance(): Application = com.telvovia.commonlib.application.Application.getInstance() as Application

        /**
         * From API 26 a service started while the app is in the background must go to the
         * foreground, which BackgroundService does in onStartCommand.
         */
        fun startService(intent: Intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getInstance().startForegroundService(intent)
            } else {
                getInstance().startService(intent)
            }
        }

        fun stopService(intent: Intent) {
            getInstance().stopService(intent)
        }
    }
}
