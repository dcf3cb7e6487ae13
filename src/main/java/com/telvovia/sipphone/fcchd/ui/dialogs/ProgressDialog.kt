/*
 * Shows only a message, with no buttons, through the layout dlg_progress. The text can be set
 * before or after creation; update writes it to the view only after onCreate has bound it.
 */
package com.telvovia.sipphone.fcchd.ui.dialogs

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.telvovia.sipphone.fcchd.R

class ProgressDialog(context: Context, theme: Int = 0) : AppDialog(context, theme) {
    /**
     * Setting the same value again is ignored, and a new value appears on screen at once once the
     * dialog has been created.
     */
    var messageText: CharSequence? = null
        set(value) {
            if (field != value) {
                field = value
                update()
            }
        }

    private var isInitialized = false
    private lateinit var messageTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dlg_progress)

        messageTextView = findViewById(R.id.message_text_view)

        // The flag is set first so that this update copies a message assigned before creation into
        // the bound view.
        isInitialized = true
        update()
    }

    private fun update() {
        if (isInitialized) {
            messageTextView.text = messageText
        }
    }
}
