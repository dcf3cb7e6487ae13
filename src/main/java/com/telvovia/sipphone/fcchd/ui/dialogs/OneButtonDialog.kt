/*
 * Shows a message with one button that notifies an optional listener and then always closes the
 * dialog. The message and the button text can be set at any time: each setter calls update, which
 * writes them to the views only once onCreate has bound the views and set isInitialized.
 */
package com.telvovia.sipphone.fcchd.ui.dialogs

import android.content.Context
import android.os.Bundle
import com.telvovia.sipphone.fcchd.R
import com.telvovia.sipphone.fcchd.ui.views.TextView
import java.util.Locale

class OneButtonDialog(context: Context, theme: Int = 0) : AppDialog(context, theme) {
    interface Listener {
        fun onButtonClick()
    }

    /**
     * May stay null, in which case the button simply closes the dialog.
     */
    var listener: Listener? = null
    var messageText: CharSequence? = null
        set(value) {
            if (field != value) {
                field = value
                update()
            }
        }
    var buttonText: CharSequence? = null
        set(value) {
            if (field != value) {
                field = value
                update()
            }
        }

    /**
     * Guards update, because the lateinit views are unbound until onCreate runs.
     */
    private var isInitialized = false
    private lateinit var messageTextView: TextView
    private lateinit var buttonTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dlg_one_button)

        messageTextView = findViewById(R.id.message_text_view)
        buttonTextView = findViewById(R.id.button_text_view)

        buttonTextView.setOnClickListener {
            // The listener runs before dismiss, while the dialog is still showing. It cannot keep
            // the dialog open.
            listener?.onButtonClick()
            dismiss()
        }

        isInitialized = true
        // Pushes any message or button text assigned before creation to the newly bound views.
        update()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The extra cancel runs only when dismissible was set true.
        if (dismissible) cancel()
    }

    private fun update() {
        if (isInitialized) {
            messageTextView.text = messageText
            // The label is upper-cased in the default locale, so "ok" is shown as "OK".
            buttonTextView.text = buttonText?.toString()?.toUpperCase(Locale.getDefault())
        }
    }
}
