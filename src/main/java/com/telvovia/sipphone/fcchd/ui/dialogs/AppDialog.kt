/*
 * Gives every app dialog a common base: each time it starts, its window is sized from the width
 * and height fractions, and it can optionally turn the hardware volume keys into media volume
 * changes. Subclasses change the behaviour only by overriding the three open properties. Key
 * handling runs in the companion's handleKeyEvent, and dispatchKeyEvent calls it only when
 * handleVolumeControl is true.
 */
package com.telvovia.sipphone.fcchd.ui.dialogs

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import com.telvovia.commonlib.ui.dialogs.AbsAlertDialog
import com.telvovia.commonlib.utils.ActivityUtils

abstract class AppDialog(context: Context, theme: Int = 0) : AbsAlertDialog(context, theme) {
    /**
     * Fractions passed to ActivityUtils.setWindowRelativeWidth on every onStart, so an override
     * takes effect the next time the dialog is shown.
     */
    protected open val width: Float = 0.95f
    protected open val height: Float = 0.75f
    protected open val handleVolumeControl: Boolean = false

    /**
     * Starts false, and every assignment is also pushed to setCancelable, so this flag and the
     * dialog's cancelable state stay equal after any write through this property.
     */
    var dismissible: Boolean = false
        set(value) {
            field = value
            setCancelable(value)
        }

    override fun onStart() {
        super.onStart()
        // onStart runs after the window exists, so the sizing is applied to a live window and is
        // reapplied whenever the dialog is shown again.
        if (context != null && window != null) {
            ActivityUtils.setWindowRelativeWidth(context, window, width, height)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (handleVolumeControl) {
            // A consumed volume key returns true here and never reaches super, so the default
            // volume or dialog handling does not also run for it.
            if (handleKeyEvent(context, event)) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    companion object {
        protected fun handleKeyEvent(context: Context, event: KeyEvent): Boolean {
            // Any key other than the two volume keys maps to 0, which makes the method return
            // false so the event falls through to normal dispatch.
            val direction: Int = when (event.keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> AudioManager.ADJUST_RAISE
                KeyEvent.KEYCODE_VOLUME_DOWN -> AudioManager.ADJUST_LOWER
                else -> 0
            }
            // Only ACTION_DOWN adjusts the volume, so one press changes it one step and not again
            // on key-up; the key-up is still passed on to super.
            if (event.action == KeyEvent.ACTION_DOWN && direction != 0) {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                if (audioManager != null) {
                    // Adjusts STREAM_MUSIC whatever stream is currently playing, and FLAG_SHOW_UI
                    // shows the system volume panel.
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI)
                    return true
                }
            }
            return false
        }
    }
}
