/*
 * Shows a message with two buttons. Each button reports to its own listener callback and then
 * always closes the dialog. Text properties can be set at any time: each setter calls update,
 * which writes to the views only after onCreate has bound them and set isInitialized. onCreate
 * then applies all the stored values.
 */
package com.telvovia.sipphone.fcchd.ui.dialogs

import android.content.Context
import android.os.Bundle
import com.telvovia.sipphone.fcchd.R
import com.telvovia.sipphone.fcchd.ui.views.TextView
import java.util.Locale

class TwoButtonsDialog(context: Context, theme: Int = 0) : AppDialog(context, theme) {
    /**
     * Exactly one of these callbacks is called per click, and the dialog closes afterwards
     * whatever the callback does.
     */
    interface Listener {
        fun onFirstButtonClick()
        fun onSecondButtonClick()
    }

    /**
     * Optional; when it is null, both buttons just close the dialog.
     */
    var listener: Listener? = null
    var messageText: CharSequence? = null
        set(value) {
            if (field != value) {
                field = value
                update()
            }
        }
    var firstButtonText: CharSequence? = null
        set(value) {
            if (field != value) {
                field = value
                update()
            }
        }
    var secondButtonText: CharSequence? = null
        set(value) {
            if (field != value) {
                field = value
                update()
            }
        }

    /**
     * Guards update, because the three lateinit views are unbound until onCreate runs.
     */
    private var isInitialized = false
    private lateinit var messageTextView: TextView
    private lateinit var firstButtonTextView: TextView
    private lateinit var secondButtonTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dlg_two_buttons)

        messageTextView = findViewById(R.id.message_text_view)
        firstButtonTextView = findViewById(R.id.first_button_text_view)
        secondButtonTextView = findViewById(R.id.second_button_text_view)

        firstButtonTextView.setOnClickListener {
            // The callback runs while the dialog is still showing, just before dismiss.
            listener?.onFirstButtonClick()
            dismiss()
        }

        secondButtonTextView.setOnClickListener {
            listener?.onSecondButtonClick()
            dismiss()
        }

        // The flag is set before update so that texts assigned before creation reach the views.
        isInitialized = true
        update()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Cancels only when dismissible is true; otherwise the back press is left to the base
        // handling alone.
        if (dismissible) cancel()
    }

    private fun update() {
        if (isInitialized) {
            messageTextView.text = messageText
            // Labels are upper-cased in the default locale; a null label leaves that button's text
            // null.
            firstButtonTextView.text = firstButtonText?.toString()?.toUpperCase(Locale.getDefault())
            secondButtonTextView.text = secondButtonText?.toString()?.toUpperCase(Locale.getDefault())
        }
    }
}
