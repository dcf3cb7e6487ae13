/*
 * Checks the app's dialogs directly on the base activity: button texts are shown upper-cased, each
 * button calls its own listener and closes the dialog, and a non-dismissible dialog ignores back.
 * texts reads the shown text of each view id in order, and tap clicks a view and then idles, so
 * that work posted by the click runs before the next assertion. EditBoxDialog closes only when its
 * listener returns true. The last test checks that an activity builds a ProgressDialog showing its
 * message.
 */
package com.telvovia.sipphone.fcchd.ui.dialogs

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telvovia.sipphone.fcchd.AppTestBase
import com.telvovia.sipphone.fcchd.R
import com.telvovia.sipphone.fcchd.ui.activities.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import kotlin.math.roundToInt

class DialogsTest : AppTestBase() {
    private fun Dialog.texts(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }

    private fun Dialog.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun buttonDialogsShowUpperCasedButtonsAndEachButtonCallsItsListenerAndCloses() {
        val clicks = mutableListOf<String>()
        // buttonText is given in lower case and shown upper-cased; messageText is set after show
        // and must still appear.
        val one = OneButtonDialog(activity).apply {
            buttonText = "ok"
            listener = object : OneButtonDialog.Listener {
                override fun onButtonClick() { clicks += "one" }
            }
            show()
            messageText = "The host ended the meeting"
        }
        assertEquals(listOf("The host ended the meeting", "OK"), one.texts(R.id.message_text_view, R.id.button_text_view))
        // The window is 95 percent of the display width, rounded: on a 320 px display, 304 px,
        // with a height that wraps content.
        val width = (activity.resources.displayMetrics.widthPixels * 0.95f).roundToInt()
        assertEquals(listOf(width, ViewGroup.LayoutParams.WRAP_CONTENT), one.window!!.attributes.let { listOf(it.width, it.height) })
        // With dismissible false the back press leaves the dialog open, but the button still
        // closes it.
        one.dismissible = false
        one.onBackPressed()
        assertTrue(one.isShowing)
        one.tap(R.id.button_text_view)
        assertFalse(one.isShowing)

        // One fresh dialog per button, so each button's listener and the closing are checked
        // separately.
        for (button in listOf(R.id.first_button_text_view, R.id.second_button_text_view)) {
            val two = TwoButtonsDialog(activity).apply {
                messageText = "End the meeting?"
                firstButtonText = "cancel"
                secondButtonText = "end"
                listener = object : TwoButtonsDialog.Listener {
                    override fun onFirstButtonClick() { clicks += "first" }
                    override fun onSecondButtonClick() { clicks += "second" }
                }
                show()
            }
            assertEquals(listOf("End the meeting?", "CANCEL", "END"),
                two.texts(R.id.message_text_view, R.id.first_button_text_view, R.id.second_button_text_view))
            two.tap(button)
            assertFalse(two.isShowing)
        }
        // Each click reached only its own listener, once, in this order.
        assertEquals(listOf("one", "first", "second"), clicks)
    }

    @Test
    fun editBoxDialogHandsTheTextAndWhetherItChangedAndStaysOpenWhileTheListenerRefuses() {
        val entered = mutableListOf<Pair<String, Boolean>>()
        var accept = false
        // The listener records each text with its changed flag and returns accept, which decides
        // whether the dialog closes.
        fun dialog(preset: String? = "Ann") = EditBoxDialog(activity).apply {
            messageText = "Your name"
            editFieldText = preset
            editFieldHint = "Name"
            firstButtonText = "cancel"
            secondButtonText = "save"
            listener = object : EditBoxDialog.Listener {
                override fun onEditBoxDialogTextEntered(text: String, changed: Boolean): Boolean {
                    entered += text to changed
                    return accept
                }
            }
            show()
        }
        val ids = intArrayOf(R.id.message_text_view, R.id.edit_field_view, R.id.first_button_text_view, R.id.second_button_text_view)
        val edit = dialog()
        assertEquals(listOf("Your name", "Ann", "CANCEL", "SAVE"), edit.texts(*ids))
        edit.dismissible = false
        edit.onBackPressed()
        assertTrue(edit.isShowing)
        // Refused while accept is false: the dialog stays open, and ("Ann", false) is recorded
        // because the preset text was not edited.
        edit.tap(R.id.second_button_text_view)
        assertTrue(edit.isShowing)
        edit.findViewById<TextView>(R.id.edit_field_view).text = "Bob"
        accept = true
        // "Bob" differs from the preset "Ann", so changed is true, and the accepted dialog closes.
        edit.tap(R.id.second_button_text_view)
        assertFalse(edit.isShowing)
        // A null preset leaves the field empty with its hint shown, and any entered text, here
        // "Cy", counts as changed.
        val empty = dialog(preset = null)
        assertEquals("Name", empty.findViewById<TextView>(R.id.edit_field_view).hint)
        empty.findViewById<TextView>(R.id.edit_field_view).text = "Cy"
        empty.tap(R.id.second_button_text_view)
        assertFalse(empty.isShowing)

        val cancelled = dialog()
        // Cancel closes the dialog without calling the listener, so entered gets no fourth pair.
        cancelled.tap(R.id.first_button_text_view)
        assertFalse(cancelled.isShowing)
        assertEquals(listOf("Ann" to false, "Bob" to true, "Cy" to true), entered)
    }

    @Test
    fun appActivityMakesAProgressDialogShowingItsText() {
        // Creating LaunchActivity is enough here; createCustomProgressDialog must return a
        // ProgressDialog that shows the given message.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).create()
        val progress = launch.get().createCustomProgressDialog("Joining the meeting")
        progress.show()
        assertTrue(progress is ProgressDialog && progress.isShowing)
        assertEquals(listOf("Joining the meeting"), progress.texts(R.id.message_text_view))
        progress.dismiss()
        launch.destroy()
    }
}
