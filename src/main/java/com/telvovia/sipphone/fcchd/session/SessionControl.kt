/*
 * Base for the session controls. It maps each feature to one of four state codes and listens for
 * the meeting client being created, destroyed or changing state, calling the subclass's
 * onStateUpdated each time. Subclasses call super in initialize and destroy, so this listener is
 * added and removed along with theirs.
 */
package com.telvovia.sipphone.fcchd.session

import com.telvovia.meetingclient.jni.JniMeetingClient

abstract class SessionControl {

    companion object {
        const val STATE_INACCESSIBLE = 0
        const val STATE_DISABLED = 1
        const val STATE_ENABLED = 2
        const val STATE_ACTIVATED = 3
    }

    private val jniMeetingClientListener = object : JniMeetingClient.InstanceListenerImpl() {

        override fun onJniMeetingClientCreated(jniClient: JniMeetingClient) {
            onStateUpdated()
        }

        override fun onJniMeetingClientDestroyed() {
            onStateUpdated()
        }

        override fun onStateChanged(jniClient: JniMeetingClient, state: Int, flags: Int) {
            onStateUpdated()
        }
    }

    open fun initialize() {
        JniMeetingClient.Instance.addListener(jniMeetingClientListener)
    }

    open fun destroy() {
        JniMeetingClient.Instance.removeListener(jniMeetingClientListener)
    }

    abstract fun getState(): Int

    internal abstract fun onStateUpdated()
}
