/*
 * Robolectric tests of the audio singletons. One drives AudioFocus through a refused request, a
 * grant and system focus changes and checks the listener's full state sequence. The other checks
 * that AudioRouter switches audio mode and route by stream type, restores the previous mode and
 * speaker on deactivate, and applies a speaker choice at the next activation.
 */
package com.telvovia.commonlib.media

import android.media.AudioManager
import com.telvovia.commonlib.application.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The plain commonlib Application, so no media session of the app reacts to the changes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioRulesTest {
    private val audio = Application.getInstance().getSystemService(AudioManager::class.java)!!

    @Test
    fun focusFollowsTheSystemAndIsAskedForAgainAfterARefusalOrALoss() {
        val focus = AudioFocus.getInstance()
        val states = ArrayList<Int>()
        // Each state the listener reports is recorded in order and checked as one sequence at the
        // end.
        focus.addListener { states.add(it) }
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        focus.acquire(AudioManager.STREAM_MUSIC)
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        // After the refusal, a second acquire sends a new request, which is granted.
        focus.acquire(AudioManager.STREAM_MUSIC)
        // The granted request carries the focus listener, which is then fed the system's focus
        // changes directly.
        val music = shadowOf(audio).lastAudioFocusRequest
        listOf(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS).forEach { music.listener.onAudioFocusChange(it) }
        // After AUDIOFOCUS_LOSS, acquire asks the system for focus again.
        focus.acquire(AudioManager.STREAM_MUSIC)
        focus.acquire(AudioManager.STREAM_VOICE_CALL)
        // The voice-call stream asks for transient focus, unlike the music request before it.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).lastAudioFocusRequest.durationHint)
        focus.release(false)
        assertEquals(listOf(3, 0, 1, 2, 0, 3, 0, 4), states)
        assertEquals(4, focus.state)
    }

    @Test
    fun routerTakesTheEarpieceOnlyForVoiceAndGivesTheAudioModeBack() {
        // Starting in MODE_IN_CALL with the speaker on lets the test check that deactivate
        // restores both.
        audio.mode = AudioManager.MODE_IN_CALL
        audio.isSpeakerphoneOn = true
        val router = AudioRouter.getInstance()
        router.activate()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertEquals(AudioRouter.ROUTE_EARPIECE, router.route)
        // Switching to the music stream leaves communication mode and moves output from the
        // earpiece to the speaker.
        router.audioStreamType = AudioManager.STREAM_MUSIC
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals(AudioRouter.ROUTE_SPEAKER, router.route)
        router.deactivate()
        assertEquals(AudioManager.MODE_IN_CALL, audio.mode)
        assertTrue(audio.isSpeakerphoneOn)

        // With the router inactive, activateSpeaker changes nothing yet; the next activate applies
        // it.
        audio.isSpeakerphoneOn = false
        router.activateSpeaker()
        assertFalse(audio.isSpeakerphoneOn)
        router.activate()
        assertTrue(audio.isSpeakerphoneOn)
    }
}
