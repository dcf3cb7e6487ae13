/*
 * Coordinates app audio across the media players, the audio recorders, the meeting client's voice
 * stream and hold state, and the phone's call state. Listeners for focus, routing, recorders,
 * players, camera, meeting client and meeting settings events call update(). update() posts a pass
 * to the handler that picks the focus stream type, configures and activates or deactivates the
 * audio router, and creates or drops the VoIP media session and the proximity wake lock. Starting
 * a recorder, an interactive player or the meeting voice stream interrupts some of the other kinds
 * through the bit mask that interruptMediaSessions takes. A call going off hook stores and
 * interrupts what was running, and the next idle state restores it, unless
 * disableTelephonyInterruption turned this off; none of these listeners react until initialize()
 * registers them.
 */
package com.telvovia.sipphone.fcchd.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.telephony.TelephonyManager

import com.telvovia.commonlib.camera.CameraManager
import com.telvovia.commonlib.media.AudioFocus
import com.telvovia.commonlib.media.AudioRouter
import com.telvovia.commonlib.media.MediaPlayer
import com.telvovia.commonlib.media.MediaPlayers
import com.telvovia.commonlib.media.recorder.AudioRecorder
import com.telvovia.commonlib.media.recorder.AudioRecorders
import com.telvovia.commonlib.permissions.PermissionsController
import com.telvovia.commonlib.utils.Hardware
import com.telvovia.commonlib.utils.Log
import com.telvovia.meetingclient.jni.JniHoldController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniMeetingSettings
import com.telvovia.meetingclient.jni.JniMuteController
import com.telvovia.meetingclient.jni.JniPrimarySession
import com.telvovia.meetingclient.jni.JniVoiceController
import com.telvovia.sipphone.fcchd.R
import com.telvovia.sipphone.fcchd.ui.toasts.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Application media session. Handles app audio routing. Session interruption/restoration.
 * Proximity wake lock. Media button commands.
 */
@SuppressLint("WakelockTimeout")
object AppMediaSession {
    private val LOGGER = Log.Logger(AppMediaSession::class.java)

    private const val PROXIMITY_SCREEN_OFF_WAKE_LOCK_TAG = "FCCHD:WAKE_LOCK_TAG"
    private const val VOIP_MEDIA_SESSION_TAG = "MEETING_CLIENT_VOIP_MEDIA_SESSION_TAG"
    /**
     * Equals 60,000 ms, the delay disableTelephonyInterruption gives before its runnable turns
     * interruption back on.
     */
    private const val TELEPHONY_STATE_INTERRUPTION_TIMEOUT = 1000L * 60L // One minute

    //
    // Sessions
    //

    private const val MEDIA_SESSION_PLAYER = 1 shl 0
    /**
     * Each session kind has its own bit (player 1, recorder 2, meeting audio 4, meeting session
     * 8), so one Int can select any mix; an inverted bit such as MEDIA_SESSION_RECORDER.inv()
     * selects every kind except that one.
     */
    private const val MEDIA_SESSION_RECORDER = 1 shl 1
    private const val MEDIA_SESSION_MEETING_CLIENT_AUDIO = 1 shl 2
    private const val MEDIA_SESSION_MEETING_CLIENT_SESSION = 1 shl 3
    /**
     * Has the same value as the meeting audio bit, 4, so it selects the voice stream but not the
     * hold state.
     */
    private const val MEDIA_SESSION_JNI_MEETING_CLIENT = MEDIA_SESSION_MEETING_CLIENT_AUDIO

    /**
     * Holds what a call interrupted: the UUIDs of interactive players that were playing, whether
     * the meeting voice stream was active, and whether the primary session was off hold. store
     * fills it on off hook, restore replays it on idle, and the meeting client listener clears it
     * when a client is created or destroyed.
     */
    class MediaInterruptionState {
        private val activeMediaPlayers = ArrayList<Long>()
        private var isMeetingClientVoiceActive = false
        private var isMeetingClientOffHold = false

        // Interface

        fun reset() {
            resetMediaPlayerState()
            resetMeetingClientState()
        }

        fun store() {
            // Clearing first means a second off-hook snapshot replaces the first rather than
            // adding duplicate UUIDs to the list.
            reset()
            storeMediaPlayerState()
            storeMeetingClientState()
        }

        /**
         * Restores once: what was stored is dropped, so a later idle phone state, after a call
         * that was only ringing, doesn't restore it again.
         */
        fun restore() {
            restoreMediaPlayerState()
            restoreMeetingClientState()
            reset()
        }

        // Media players

        private fun resetMediaPlayerState() {
            activeMediaPlayers.clear()
        }

        private fun storeMediaPlayerState() {
            // Records only interactive players that are in STATE_PLAYING; the lambda returns true
            // for every player.
            MediaPlayers.getInstance().iterate { mediaPlayer ->
                if (mediaPlayer.playbackParams.isInteractive
                    && mediaPlayer.state.state == MediaPlayer.STATE_PLAYING
                ) {
                    activeMediaPlayers.add(mediaPlayer.uuid)
                }
                true
            }
        }

        private fun restoreMediaPlayerState() {
            // Resumes a player only if it is still STATE_INTERRUPTED and its UUID was stored, so a
            // player that was stopped or started again during the call stays as it is.
            MediaPlayers.getInstance().iterate { mediaPlayer ->
                if (mediaPlayer.state.state == MediaPlayer.STATE_INTERRUPTED
                    && activeMediaPlayers.contains(mediaPlayer.uuid)
                ) {
                    mediaPlayer.resume()
                }
                true
            }
        }

        // Meeting client

        private fun resetMeetingClientState() {
            isMeetingClientVoiceActive = false
            isMeetingClientOffHold = false
        }

        private fun storeMeetingClientState() {
            val jniMeetingClient = JniMeetingClient.Instance.get(-1)
            // A missing client or voice controller yields 0, so voice counts as active only when
            // the controller reports state 1.
            val audioStreamState =
                jniMeetingClient?.jniVoiceController?.state ?: 0
            isMeetingClientVoiceActive =
                audioStreamState == 1

            val jniPrimarySession = JniPrimarySession.get()
            val attributes = jniPrimarySession?.baseAttributes
            // True only when the primary session and its base attributes both exist and mHoldSelf
            // is false; any missing link counts as on hold, so restore won't take the session off
            // hold.
            isMeetingClientOffHold = (jniPrimarySession != null
                    && (attributes != null && !attributes.mHoldSelf))
        }

        private fun restoreMeetingClientState() {
            val jniMeetingClient = JniMeetingClient.Instance.get(-1)
            if (isMeetingClientVoiceActive) {
                jniMeetingClient?.jniVoiceController?.start()
            }
            if (isMeetingClientOffHold) {
                JniHoldController.getInstance().putOffHold(JniPrimarySession.get())
            }
        }
    }

    /**
     * Handler() binds to the Looper of the thread that first uses this object; update,
     * interruptMediaSessions and the delayed re-enable runnable all run on it.
     */
    private val handler = Handler()
    /**
     * Non-null only while a lock is held; releaseProximityWakeLock sets it back to null so the
     * next acquire builds a new one.
     */
    private var proximityScreenOffWakeLock: PowerManager.WakeLock? = null
    /**
     * Set by createMediaSession and cleared by destroyMediaSession, so repeated create calls reuse
     * one session.
     */
    private var voipMediaSession: MediaSessionCompat? = null
    private val mediaInterruptionState = MediaInterruptionState()
    /**
     * Starts true; it is false only from disableTelephonyInterruption until the timeout runnable
     * runs or a phone state is handled.
     */
    private var telephonyInterruptionEnabled = true

    /**
     * Registers every listener and the becoming-noisy receiver, then runs update once so routing
     * matches the audio already active.
     */
    fun initialize() {
        AudioFocus.getInstance().addListener(audioFocusListener)
        AudioRouter.getInstance().addListener(audioRouterListener)
        AudioRecorders.getInstance().addListener(audioRecorderListener)
        MediaPlayers.getInstance().addListener(mediaPlayersListener)
        CameraManager.getInstance().addStateListener(cameraManagerStateListener)
        JniMeetingClient.Instance.addListener(jniMeetingClientListener)
        JniMeetingClient.Instance.addVoiceControllerListener(jniVoiceControllerListener)
        JniMeetingClient.Instance.addMeetingSettingsListener(jniMeetingSettingsListener)

        Application.getInstance().registerReceiver(
            becomingNoisyReceiver,
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        )

        update()
    }

    fun handleOnPhoneStateChange(state: Int) {
        // Each call launches its own coroutine on the main thread and waits 1000 ms, so calls are
        // not merged: ringing then off hook acts twice, each a second after its own event.
        CoroutineScope(Dispatchers.Main).launch {
            delay(1000)
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    // Re-adds the focus listener removed during ringing or off hook, then restores
                    // the snapshot, which restore empties afterwards.
                    AudioFocus.getInstance().addListener(audioFocusListener)
                    mediaInterruptionState.restore()
                }

                TelephonyManager.CALL_STATE_RINGING -> {
                    // With the listener removed, focus changes caused by the call no longer reset
                    // player and recorder volumes through adjustPlaybackVolume.
                    AudioFocus.getInstance().removeListener(audioFocusListener)
                }

                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    AudioFocus.getInstance().removeListener(audioFocusListener)
                    // When interruption is disabled nothing is stored or interrupted, so the later
                    // idle state has nothing to restore; the default mask -1 sets every bit,
                    // interrupting all four kinds.
                    if (telephonyInterruptionEnabled) {
                        mediaInterruptionState.store()
                        interruptMediaSessions()
                    }
                }
            }

            // Runs after every handled state, ringing included, so a disable window ends at the
            // first phone state handled after it.
            enableTelephonyInterruption()
        }
    }

    /**
     * While telephony interruption is disabled, an off-hook phone state doesn't store and
     * interrupt the active media sessions. [disableTelephonyInterruption] disables it for
     * [TELEPHONY_STATE_INTERRUPTION_TIMEOUT]; a handled phone state change enables it again.
     *
     * @see [handleOnPhoneStateChange]
     */
    internal fun enableTelephonyInterruption() {
        telephonyInterruptionEnabled = true
        handler.removeCallbacks(enableTelephonyInterruptionRunnable)
    }

    fun disableTelephonyInterruption() {
        telephonyInterruptionEnabled = false
        // Removing before posting leaves one pending runnable, so calling this again restarts the
        // full 60,000 ms window instead of stacking.
        handler.removeCallbacks(enableTelephonyInterruptionRunnable)
        handler.postDelayed(enableTelephonyInterruptionRunnable, TELEPHONY_STATE_INTERRUPTION_TIMEOUT)
    }

    private fun update() {
        // Posting rather than running inline reads state after the calling listener returns; every
        // call posts its own pass, and each pass recomputes everything from the current state.
        handler.post(object : Runnable {
            override fun run() {
                fun isVoipAudioActive(): Boolean {
                    val audioStreamState =
                        JniMeetingClient.Instance.get(-1)?.jniVoiceController?.state
                            ?: 0
                    return audioStreamState == 1
                }

                // Default audio means any recorder starting or recording, or any player playing.
                fun isDefaultAudioActive(): Boolean {
                    return (AudioRecorders.getInstance()
                        .hasAudioRecorderInState(AudioRecorder.STATE_RECORDING)
                            || AudioRecorders.getInstance()
                        .hasAudioRecorderInState(AudioRecorder.STATE_STARTING)
                            || MediaPlayers.getInstance()
                        .hasMediaPlayerInState(MediaPlayer.STATE_PLAYING))
                }

                fun isAudioActive(): Boolean {
                    return (isVoipAudioActive()
                            || isDefaultAudioActive())
                }

                // Audio

                if (isAudioActive()) {
                    val isVoipSessionActive = isVoipAudioActive()
                    val isCameraActive = CameraManager.Utils.isActive()
                    // VoIP audio selects STREAM_VOICE_CALL. Otherwise the stream is STREAM_MUSIC
                    // unless some playing player uses STREAM_VOICE_CALL; e.g. a music player plus
                    // such a voice player gives STREAM_VOICE_CALL. The lambda returns false at the
                    // first match.
                    val focusStreamType = if (isVoipSessionActive) {
                        AudioManager.STREAM_VOICE_CALL
                    } else {
                        var streamType = AudioManager.STREAM_MUSIC

                        // Check if need to acquire voice call focus
                        MediaPlayers.getInstance().iterate { mediaPlayer ->
                            if (mediaPlayer.state.state == MediaPlayer.STATE_PLAYING
                                && mediaPlayer.playbackParams.audioStreamType
                                == AudioManager.STREAM_VOICE_CALL
                            ) {
                                streamType = AudioManager.STREAM_VOICE_CALL
                                return@iterate false
                            }
                            true
                        }
                        streamType
                    }

                    AudioFocus.getInstance().acquire(focusStreamType)
                    AudioRouter.getInstance().audioStreamType = focusStreamType

                    // Speaker is the default for non-VoIP audio, with the camera active, or on a
                    // tablet, so only a VoIP call on a phone without the camera starts on the
                    // earpiece; the next line applies this default.
                    AudioRouter.getInstance().activateSpeakerByDefault = (!isVoipSessionActive
                            || isCameraActive || Hardware.isTabletFormFactor(Application.getInstance()))
                    AudioRouter.getInstance().resetSpeakerActivationToDefault()

                    if (isVoipSessionActive) {
                        // Taken from the meeting settings, falling back to 1 when the client,
                        // params or settings is missing; non-VoIP audio sets 0. The settings
                        // listener reruns update when the profile changes.
                        val profile = JniMeetingClient.Instance.get(-1)?.jniMeetingParams?.settings?.bluetoothProfile
                            ?: 1
                        AudioRouter.getInstance().primaryBluetoothProfile = profile
                    } else {
                        AudioRouter.getInstance().primaryBluetoothProfile = 0
                    }
                    AudioRouter.getInstance().activate()
                    // Runs after activate, so volumes follow the focus state that acquire left.
                    adjustPlaybackVolume()

                } else {
                    AudioFocus.getInstance().release(false)
                    AudioRouter.getInstance().deactivate()
                }

                // Media session

                if (isVoipAudioActive() && !isDefaultAudioActive()) {
                    createMediaSession()
                } else {
                    destroyMediaSession()
                }

                // Reads the route after activate above; the proximity lock is kept only while
                // audio goes to the earpiece outside car UI mode.
                if (isAudioActive() && (AudioRouter.getInstance()
                        .route == AudioRouter.ROUTE_EARPIECE && !Application.getInstance()
                        .isCarUiModeActive)
                ) {
                    acquireProximityWakeLock()
                } else {
                    releaseProximityWakeLock()
                }
            }
        })
    }

    // Media session

    internal fun createMediaSession() {
        // Below Lollipop no session is made, and destroyMediaSession skips on the same check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }

        try {
            var mediaSession = voipMediaSession
            // Built only once; later calls keep the existing session and callback.
            if (mediaSession == null) {
                mediaSession = MediaSessionCompat(
                    Application.getInstance(),
                    VOIP_MEDIA_SESSION_TAG
                )
                // A playing state with play, pause and play/pause actions lets the session receive
                // media button commands, which reach voipMediaSessionCallback.
                val playbackState = PlaybackStateCompat.Builder()
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
                                or PlaybackStateCompat.ACTION_PAUSE
                                or PlaybackStateCompat.ACTION_PLAY
                    )
                    .setState(
                        PlaybackStateCompat.STATE_PLAYING,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                        1.0f, SystemClock.elapsedRealtime()
                    )
                    .build()
                mediaSession.setPlaybackState(playbackState)
                mediaSession.setCallback(voipMediaSessionCallback)
                mediaSession.isActive = true
            }
            voipMediaSession = mediaSession
        } catch (e: Exception) {
            LOGGER.e("Failed to create VoIP media session", e)
            // Releases and clears any session already held, so a failed create leaves the field
            // null.
            destroyMediaSession()
        }
    }

    internal fun destroyMediaSession() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }

        try {
            voipMediaSession?.let {
                it.isActive = false
                it.setCallback(null)
                it.release()
            }
        } catch (e: Exception) {
            LOGGER.e("Failed to destroy VoIP media session", e)
        }
        // Cleared even when release throws, so the next create builds a new session.
        voipMediaSession = null
    }

    // Wake Lock

    internal fun acquireProximityWakeLock() {
        // A second acquire while a lock is held does nothing, so at most one lock exists.
        if (proximityScreenOffWakeLock == null) {
            try {
                val powerManager =
                    Application.getInstance().getSystemService(Context.POWER_SERVICE) as PowerManager?
                if (powerManager != null) {
                    proximityScreenOffWakeLock = powerManager.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                        PROXIMITY_SCREEN_OFF_WAKE_LOCK_TAG
                    )
                    // The timeout is 10 * 60 * 60 * 1000 = 36,000,000 ms, ten hours; update
                    // releases the lock once the earpiece condition ends.
                    proximityScreenOffWakeLock?.acquire(10 * 60 * 60 * 1000L)
                }
            } catch (ignore: Exception) {
            }
        }
    }

    internal fun releaseProximityWakeLock() {
        try {
            proximityScreenOffWakeLock?.release()
        } catch (ignore: Exception) {
        }
        // Cleared whether or not release threw, so acquire can create a fresh lock.
        proximityScreenOffWakeLock = null
    }

    // Audio session playback volume

    internal fun adjustPlaybackVolume() {
        // Full volume when focused, 0.1 when ducking, silence in any other state; the same value
        // goes to every recorder and player, interactive or not.
        val volume = when (AudioFocus.getInstance().state) {
            AudioFocus.STATE_FOCUSED -> 1.0f

            AudioFocus.STATE_MAY_DUCK -> 0.1f

            else -> 0.0f
        }

        AudioRecorders.getInstance().iterate { audioRecorder ->
            audioRecorder.setVolume(volume)
            true
        }

        MediaPlayers.getInstance().iterate { mediaPlayer ->
            mediaPlayer.setVolume(volume)
            true
        }
    }

    // Interruption

    private fun interruptPlayerSession() {
        // Only interactive players are interrupted; others keep playing.
        MediaPlayers.getInstance().iterate { mediaPlayer ->
            if (mediaPlayer.playbackParams.isInteractive) {
                mediaPlayer.interrupt()
            }
            true
        }
    }

    private fun interruptRecorderSession() {
        AudioRecorders.getInstance().interrupt()
    }

    private fun interruptMeetingClientAudio() {
        JniMeetingClient.Instance.get(-1)?.jniVoiceController?.stop()
    }

    private fun interruptMeetingClientSession() {
        // restore takes the session off hold again only if storeMeetingClientState saw it off
        // hold.
        JniHoldController.getInstance().putOnHold(JniPrimarySession.get())
    }

    private fun interruptMediaSessions(mediaSessions: Int = -1) {
        // Runs on the handler after the triggering callback returns; each bit is tested
        // separately, so -1 runs all four interruptions.
        handler.post {
            if ((mediaSessions and MEDIA_SESSION_PLAYER) != 0) {
                interruptPlayerSession()
            }

            if ((mediaSessions and MEDIA_SESSION_RECORDER) != 0) {
                interruptRecorderSession()
            }

            if ((mediaSessions and MEDIA_SESSION_MEETING_CLIENT_AUDIO) != 0) {
                interruptMeetingClientAudio()
            }

            if ((mediaSessions and MEDIA_SESSION_MEETING_CLIENT_SESSION) != 0) {
                interruptMeetingClientSession()
            }
        }
    }

    // Receivers

    private val becomingNoisyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Interrupts interactive players and, if the router is active, turns the speaker off.
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                interruptPlayerSession()
                if (AudioRouter.getInstance().isActive) {
                    AudioRouter.getInstance().deactivateSpeaker()
                }
            }
        }
    }

    // Listeners

    /**
     * @see [enableTelephonyInterruption]
     */
    internal val audioFocusListener = object : AudioFocus.Listener {
        override fun onStateChanged(state: Int) {
            // Only volumes follow focus changes; routing is not reevaluated here.
            adjustPlaybackVolume()
        }
    }

    private val audioRouterListener = object : AudioRouter.Listener {
        override fun onRoutesUpdated(routes: Int, route: Int) {
            update()
        }
    }

    private val audioRecorderListener = object : AudioRecorders.Listener {
        override fun onAudioRecorderInitializing(audioRecorder: AudioRecorder) {
        }

        override fun onAudioRecorderTerminated(audioRecorder: AudioRecorder) {
        }

        override fun onAudioRecorderStateChanged(
            audioRecorder: AudioRecorder,
            prevState: Int,
            currState: Int
        ) {
            // Tests audioRecorder.state, not currState, for starting or recording.
            if (audioRecorder.state == AudioRecorder.STATE_STARTING
                || audioRecorder.state == AudioRecorder.STATE_RECORDING
            ) {
                // Selects every kind but recorders: interactive players, meeting voice and hold.
                interruptMediaSessions(MEDIA_SESSION_RECORDER.inv())
            }
            update()
        }

        override fun onAudioRecorderException(audioRecorder: AudioRecorder, e: Exception) {
        }
    }

    private val mediaPlayersListener = object : MediaPlayers.Listener {
        override fun onMediaPlayerCreated(mediaPlayer: MediaPlayer) {
            // Each created player gets the interceptor, so its playback is checked against the
            // call state.
            mediaPlayer.addPlaybackInterceptor(defaultPlaybackInterceptor)
            update()
        }

        override fun onMediaPlayerDestroyed(mediaPlayer: MediaPlayer) {
            mediaPlayer.removePlaybackInterceptor(defaultPlaybackInterceptor)
            update()
        }

        override fun onMediaPlayerMetadataChanged(mediaPlayer: MediaPlayer, key: String) {
        }

        override fun onMediaPlayerStateChanged(
            mediaPlayer: MediaPlayer,
            state: MediaPlayer.State,
            previousState: MediaPlayer.State
        ) {
            if (mediaPlayer.playbackParams.isInteractive) {
                // Acts only when the state or its flags actually changed.
                if (state.state != previousState.state || state.stateFlags != previousState.stateFlags) {
                    // if playback was started, interrupt the other non meeting client sessions
                    if (state.state == MediaPlayer.STATE_PLAYING) {
                        // The inverse of 1 | 4 | 8 = 13 leaves only the recorder bit 2 among the
                        // four, so an interactive player starting interrupts recorders alone.
                        interruptMediaSessions(
                            (MEDIA_SESSION_PLAYER or MEDIA_SESSION_MEETING_CLIENT_AUDIO
                                    or MEDIA_SESSION_MEETING_CLIENT_SESSION).inv()
                        )
                    }
                    update()
                }
            }
            if (mediaPlayer.playbackParams.isInteractive) {
                // Shows the toast only for interactive players in STATE_ERROR with
                // FLAG_FAILED_TO_PLAY set.
                if (state.state == MediaPlayer.STATE_ERROR
                    && (state.stateFlags and MediaPlayer.FLAG_FAILED_TO_PLAY) != 0
                ) {
                    Toast.show(
                        R.string.err_failed_to_play_media,
                        Toast.SHORT_DURATION
                    )
                }
            }
        }

        override fun onMediaPlayerIllegalStateError(mediaPlayer: MediaPlayer) {
            update()
        }

    }

    private val defaultPlaybackInterceptor = MediaPlayer.PlaybackInterceptor { mediaPlayer ->
        val systemService =
            Application.getInstance().getSystemService(Context.TELEPHONY_SERVICE)
                    as TelephonyManager?
        val isPermissionGranted =
            PermissionsController.getInstance().isPermissionGranted(Manifest.permission.READ_PHONE_STATE)
        // Denies playback only when the telephony service exists, READ_PHONE_STATE is granted and
        // the call state isn't idle; without the permission or service playback is allowed.
        // Android S and above read callStateForSubscription.
        if (systemService != null && isPermissionGranted
            && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                systemService.callStateForSubscription
            else systemService.callState) != TelephonyManager.CALL_STATE_IDLE
        ) {
            // if on call, deny playback
            false
        } else {
            true
        }
    }

    private val voipMediaSessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            // Play and pause both toggle mute, so a media button press flips mute whichever
            // command it sends.
            JniMuteController.getInstance().toggleState()
        }

        override fun onPause() {
            JniMuteController.getInstance().toggleState()
        }
    }

    /**
     * @see [enableTelephonyInterruption]
     */
    private val enableTelephonyInterruptionRunnable = Runnable {
        enableTelephonyInterruption()
    }

    private val cameraManagerStateListener: CameraManager.StateListener =
        object : CameraManager.StateListenerImpl() {
            // Null until the first callback, so that one always runs update; later ones run it
            // only when the active flag flips, which the speaker default depends on.
            private var mIsCameraActive: Boolean? = null
            override fun onStateChanged(state: Int, flags: Int) {
                val isCameraActive = CameraManager.Utils.isActive()
                if (mIsCameraActive == null || mIsCameraActive != isCameraActive) {
                    mIsCameraActive = isCameraActive
                    update()
                }
            }
        }

    private val jniMeetingClientListener: JniMeetingClient.InstanceListener =
        object : JniMeetingClient.InstanceListenerImpl() {
            override fun onJniMeetingClientCreated(jniClient: JniMeetingClient) {
                // Drops a snapshot taken under an earlier client, so restore can't replay it onto
                // this one.
                mediaInterruptionState.reset()
                // A client whose voice stream is already state 1 interrupts everything except
                // meeting audio and session, as the voice listener below does.
                if (jniClient.jniVoiceController.state == 1) {
                    interruptMediaSessions(
                        (MEDIA_SESSION_MEETING_CLIENT_AUDIO or MEDIA_SESSION_MEETING_CLIENT_SESSION).inv()
                    )
                }
                update()
            }

            override fun onJniMeetingClientDestroyed() {
                // Drops any stored snapshot, so a later idle phone state has no meeting state to
                // restore.
                mediaInterruptionState.reset()
                update()
            }

            override fun onStateChanged(
                jniClient: JniMeetingClient,
                state: Int,
                flags: Int
            ) {
                update()
            }
        }

    private val jniVoiceControllerListener = object : JniVoiceController.Listener {
        override fun onStateChanged(state: Int, flags: Int) {
            // If state changed to OPEN, then interrupt all other sessions to
            // avoid conflict with audio stream.
            if (state == 1) {
                // The inverse of 4 | 8 selects only the player and recorder bits among the four,
                // leaving meeting voice and hold untouched.
                interruptMediaSessions(
                    (MEDIA_SESSION_MEETING_CLIENT_AUDIO or MEDIA_SESSION_MEETING_CLIENT_SESSION).inv()
                )
            }
            update()
        }
    }

    private val jniMeetingSettingsListener = object : JniMeetingSettings.ListenerImpl() {
        override fun onBluetoothProfileUpdated(profileBefore: Int, profileAfter: Int) {
            update()
        }
    }
}
