/*
 * Decides whether the speaker can be switched on or off from the audio router's current route, its
 * available routes and the voice controller state, and flips the speaker through the router.
 * Attendee, voice and audio-route listeners plus the base client listener all call onStateUpdated.
 * The route listener is registered on AudioRouter rather than on the meeting client.
 */
package com.telvovia.sipphone.fcchd.session

import com.telvovia.commonlib.media.AudioRouter
import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniVoiceController
import com.telvovia.meetingclient.jni.model.Session

abstract class SpeakerSessionControl : SessionControl() {

    /**
     * Narrower than the other controls: only action codes 0, 1 and 2, with bit value 2 in
     * actionFlags, trigger a refresh.
     */
    private val jniAttendeeControllerListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
            when (action) {
                0,
                1,
                2 -> {
                    if ((actionFlags and 2) != 0) {
                        onStateUpdated()
                    }
                }
            }
        }
    }

    private val jniVoiceControllerListener = object : JniVoiceController.Listener {
        override fun onStateChanged(state: Int, flags: Int) {
            onStateUpdated()
        }
    }

    private val audioRouterListener = object : AudioRouter.Listener {
        override fun onRoutesUpdated(installedRoutes: Int, activatedRoutes: Int) {
            onStateUpdated()
        }
    }

    override fun initialize() {
        super.initialize()
        JniMeetingClient.Instance.addAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.addVoiceControllerListener(jniVoiceControllerListener)
        AudioRouter.getInstance().addListener(audioRouterListener)
    }

    override fun destroy() {
        super.destroy()
        JniMeetingClient.Instance.removeAttendeeControllerListener(jniAttendeeControllerListener)
        JniMeetingClient.Instance.removeVoiceControllerListener(jniVoiceControllerListener)
        AudioRouter.getInstance().removeListener(audioRouterListener)
    }

    /**
     * A null client from get(-1) gives STATE_INACCESSIBLE, and a voice state other than 1 gives
     * STATE_DISABLED.
     */
    override fun getState(): Int {
        val route = AudioRouter.getInstance().route
        val routes = AudioRouter.getInstance().routes
        val isEnabled = (route == AudioRouter.ROUTE_SPEAKER)
        var state = STATE_INACCESSIBLE
        val client = JniMeetingClient.Instance.get(-1)
        if (client != null) {
            if (client.jniVoiceController.state == 1) {
                // Switching is possible only if another route than the current one is available
                val isReceiverActivated = if (isEnabled) (routes and AudioRouter.ROUTE_SPEAKER.inv()) != 0 else (routes and AudioRouter.ROUTE_SPEAKER) != 0
                state = when {
                    isReceiverActivated -> {
                        when {
                            isEnabled -> STATE_ACTIVATED
                            else -> STATE_ENABLED
                        }
                    }
                    else -> STATE_DISABLED
                }
            } else {
                state = STATE_DISABLED
            }
        }
        return state
    }

    /**
     * Reads the route again rather than relying on the state, then activates the speaker if it is
     * not the current route and deactivates it otherwise.
     */
    fun performAction() {
        val state = getState()
        if (state == STATE_ENABLED || state == STATE_ACTIVATED) {

            if (AudioRouter.getInstance().route != AudioRouter.ROUTE_SPEAKER) {
                AudioRouter.getInstance().activateSpeaker()
            } else {
                AudioRouter.getInstance().deactivateSpeaker()
            }
        }
    }
}
