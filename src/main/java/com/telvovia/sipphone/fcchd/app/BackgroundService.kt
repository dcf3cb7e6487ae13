/*
 * Runs a foreground service that keeps the app alive while a meeting session exists and the app is
 * not in the foreground. The static update() checks the meeting client state and the app's
 * foreground flag, then starts or stops this service through Application. Each start command
 * rebuilds the ongoing notification: call or background wording, plus a mute action when the mute
 * controller allows it. Removing the task tears down audio and the meeting, waits, then stops the
 * service.
 */
package com.telvovia.sipphone.fcchd.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.telvovia.commonlib.media.MediaPlayers
import com.telvovia.commonlib.media.recorder.AudioRecorders
import com.telvovia.commonlib.utils.DoubleInt
import com.telvovia.commonlib.utils.ServiceUtils
import com.telvovia.commonlib.utils.Uuid
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniMuteController
import com.telvovia.meetingclient.jni.receivers.JniMuteReceiver
import com.telvovia.sipphone.fcchd.R
import com.telvovia.sipphone.fcchd.ui.activities.IntentsReceiverActivity

class BackgroundService : Service() {
    companion object {
        /**
         * Wait in milliseconds after leaving the meeting in onTaskRemoved before the service is
         * stopped.
         */
        private const val TASK_REMOVE_DELAY = 3000

        /**
         * Derived from the class name's String.hashCode, so it is the same value on every run and
         * each start replaces the same notification.
         */
        private val NOTIFICATION_ID = BackgroundService::class.java.name.hashCode()

        private const val FOREGROUND_DEFAULT_NOTIFICATIONS_CHANNEL_ID = "foreground_default"
        private const val FOREGROUND_DEFAULT_NOTIFICATIONS_CHANNEL_NAME = "Default notifications"

        private const val BACKGROUND_DEFAULT_NOTIFICATIONS_CHANNEL_ID = "background_default"
        private const val BACKGROUND_DEFAULT_NOTIFICATIONS_CHANNEL_NAME = "Silent notifications"

        private const val PRIMARY_BACKGROUND_NOTIFICATIONS_CHANNEL_ID = "primary_background"
        private const val PRIMARY_BACKGROUND_NOTIFICATIONS_CHANNEL_NAME = "Background operations"

        private const val SECONDARY_BACKGROUND_NOTIFICATIONS_CHANNEL_ID = "secondary_background"
        private const val SECONDARY_BACKGROUND_NOTIFICATIONS_CHANNEL_NAME = "Background services"

        /**
         * Starts the service only when a session exists (state is not 1) and the app is in the
         * background. For example, with state 2 and the app backgrounded it starts; with state 1
         * or the app in the foreground it stops.
         */
        fun update() {
            // State 1 means there is no meeting session
            val inLobby = JniMeetingClient.Instance.state == 1
            val foreground: Boolean = Application.getInstance().isInForeground
            if (!inLobby && !foreground) {
                start()
            } else {
                stop()
            }
        }

        private fun start() {
            Application.startService(getLaunchIntent())
        }

        private fun stop() {
            Application.stopService(getLaunchIntent())
        }

        private fun getLaunchIntent(): Intent {
            return Intent(Application.getInstance(), BackgroundService::class.java)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        createChannels()
    }

    override fun onDestroy() {
        super.onDestroy()
        ServiceUtils.disableForegroundMode(this@BackgroundService, true)
    }

    /**
     * Runs on every start, not only the first, so the notification is rebuilt from the current
     * call and mute state each time update() starts the service again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceUtils.enableForegroundMode(this@BackgroundService, NOTIFICATION_ID, createNotification())
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Teardown runs in this order: reset the recorder, destroy the players, leave the meeting with
     * close reason 0, wait TASK_REMOVE_DELAY ms, then stop the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        AudioRecorders.getInstance().reset()
        MediaPlayers.getInstance().destroy()
        JniMeetingClient.Instance.leaveMeetingAndDestroy(JniMeetingClient.SessionCloseReason(0))
        // Any exception from the sleep, including an interrupt, is swallowed, so stop() is still
        // reached.
        try {
            Thread.sleep(TASK_REMOVE_DELAY.toLong())
        } catch (ignored: Exception) {
        }
        stop()
    }

    /**
     * Channels exist only on Android 8.0 (API 26) and later; on earlier versions nothing is
     * created. If the NotificationManager is null, the method returns without creating a channel.
     */
    private fun createChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            if (notificationManager != null) {
                val foregroundDefault = NotificationChannel(FOREGROUND_DEFAULT_NOTIFICATIONS_CHANNEL_ID, FOREGROUND_DEFAULT_NOTIFICATIONS_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
                val backgroundDefault = NotificationChannel(BACKGROUND_DEFAULT_NOTIFICATIONS_CHANNEL_ID, BACKGROUND_DEFAULT_NOTIFICATIONS_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
                val primaryBackground = NotificationChannel(PRIMARY_BACKGROUND_NOTIFICATIONS_CHANNEL_ID, PRIMARY_BACKGROUND_NOTIFICATIONS_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
                val secondaryBackground = NotificationChannel(SECONDARY_BACKGROUND_NOTIFICATIONS_CHANNEL_ID, SECONDARY_BACKGROUND_NOTIFICATIONS_CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE)
                backgroundDefault.setSound(null, null)
                primaryBackground.setSound(null, null)
                secondaryBackground.setSound(null, null)
                // Only the low-importance, silent primary channel is registered;
                // createNotification posts on this channel.
                notificationManager.createNotificationChannel(primaryBackground)
            }
        }
    }

    private fun createNotification(): Notification {
        // A state other than 1 counts as a meeting session, matching the check in update().
        val inCall = JniMeetingClient.Instance.state != 1
        val jniMuteController = JniMuteController.getInstance()
        // The compound state is read as two ints through DoubleInt: the current mode and a bit set
        // of available modes.
        val state = jniMuteController.compoundState
        val mode = DoubleInt.decodeFirstInt(state)
        val availableModes = DoubleInt.decodeSecondInt(state)
        var title = getString(R.string.notification_background_operation_title)
        var text = getString(R.string.notification_background_operation_text, getString(R.string.app_name))
        if (inCall) {
            title = getString(R.string.notification_voip_call_title)
            text = getString(R.string.notification_voip_call_text, getString(R.string.app_name))
        }
        val builder = NotificationCompat.Builder(this@BackgroundService, PRIMARY_BACKGROUND_NOTIFICATIONS_CHANNEL_ID)
        val intent = Intent(this@BackgroundService, IntentsReceiverActivity::class.java)
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The notification is ongoing, so it stays visible. Tapping it opens
        // IntentsReceiverActivity as a launcher entry in a new task, and its request code comes
        // from Uuid.genAbsIntUuid.
        builder
                .setSmallIcon(R.drawable.ic_system_notification)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this@BackgroundService, Uuid.genAbsIntUuid(), intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
        // A button is added only when both bit 1 and bit 2 are set. For example, availableModes 3
        // passes, while 1 or 2 adds no action.
        if ((availableModes and 1) != 0 && (availableModes and 2) != 0) {
            var action = 0
            val muteIntent = JniMuteReceiver.getPendingIntent()
            // A mode outside 0 to 3 leaves action at 0, so no button is added. For example, mode 1
            // gives a mute button and mode 2 gives an ask-question button.
            when (mode) {
                0 -> {
                    action = R.string.notification_action_unmute
                }
                1 -> {
                    action = R.string.notification_action_mute
                }
                2 -> {
                    action = R.string.notification_action_ask_question
                }
                3 -> {
                    action = R.string.notification_action_revoke_question
                }
            }
            // The button has no icon (0), and its PendingIntent comes from JniMuteReceiver.
            if (action != 0) {
                builder.addAction(0, getText(action), muteIntent)
            }
        }
        return builder.build()
    }
}
