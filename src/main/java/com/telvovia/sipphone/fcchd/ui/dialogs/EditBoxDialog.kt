/*
 * Shows a message, a single text field and two buttons, and hands the entered text to a listener
 * that decides whether the dialog may close. The public properties can be set before or after the
 * dialog is created. Each setter stores the value and calls update, but update writes to the views
 * only after onCreate has bound them and set isInitialized. onCreate then pushes every stored
 * value at once.
 */
package com.telvovia.sipphone.fcchd.ui.dialogs

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import com.telvovia.commonlib.utils.KeyboardUtils
import com.telvovia.sipphone.fcchd.R
import com.telvovia.sipphone.fcchd.ui.views.EditText
import com.telvovia.sipphone.fcchd.ui.views.TextView
import java.util.Locale

class EditBoxDialog(context: Context, theme: Int = 0) : AppDialog(context, theme) {
    interface Listener {
        /**
         * Return true to let the dialog hide the keyboard and close, or false to keep it open.
         * changed is false only when the text equals editFieldText.
         */
        fun onEditBoxDialogTextEntered(text: String, changed: Boolean): Boolean
    }

    var listener: Listener? = null
    var messageText: CharSequence? = null
        set(value) {
            // The equality check skips redundant refreshes. This matters because update rewrites
            // the field from editFieldText, so each effective property change after creation
            // replaces whatever the user has typed.
            if (field != value) {
                field = value
                update()
            }
        }
    var editFieldText: CharSequence? = null
        set(value) {
            if (field != value) {
                field = value
                update()
            }
        }
    var editFieldHint: CharSequence? = null
        set(value) {
            if (field != value) {
                field = value
                update()
            }
        }
    var editFieldInputType: Int = android.text.InputType.TYPE_CLASS_TEXT
        set(value) {
            if (field != value) {
                field = value
                update()
            }
        }
    /**
     * Applied as a single LengthFilter on each update. It replaces any filters the field had, so
     * typing stops at 128 characters by default.
     */
    var editFieldMaxLength: Int = 128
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
     * The lateinit views below are unset until onCreate. Without this guard, a setter called
     * earlier would make update throw when it reads them.
     */
    private var isInitialized = false
    private lateinit var messageTextView: TextView
    private lateinit var editFieldView: EditText
    private lateinit var firstButtonTextView: TextView
    private lateinit var secondButtonTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dlg_edit_box)

        messageTextView = findViewById(R.id.message_text_view)
        editFieldView = findViewById(R.id.edit_field_view)
        firstButtonTextView = findViewById(R.id.first_button_text_view)
        secondButtonTextView = findViewById(R.id.second_button_text_view)

        // The first button never consults the listener; it only hides the keyboard and closes.
        firstButtonTextView.setOnClickListener {
            KeyboardUtils.hideSoftKeyboard(context)
            dismiss()
        }

        secondButtonTextView.setOnClickListener {
            if (listener != null) {
                val text = editFieldView.text.toString()
                // Example: editFieldText "abc" with the field left as "abc" gives changed false. A
                // null editFieldText is shown as "", yet submitting "" gives changed true, because
                // "" is compared with null.
                val changed = text != editFieldText
                // If the listener returns false, nothing happens: the dialog and the keyboard stay
                // up so the user can correct the text.
                if (listener!!.onEditBoxDialogTextEntered(text, changed)) {
                    KeyboardUtils.hideSoftKeyboard(context)
                    dismiss()
                }
            } else {
                KeyboardUtils.hideSoftKeyboard(context)
                dismiss()
            }
        }

        // The flag must be set before update, or this first update would be skipped and the views
        // would keep their layout defaults.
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
            // A null editFieldText is turned into an empty editable, so the field is cleared
            // rather than left with stale text.
            editFieldView.setText(Editable.Factory.getInstance().newEditable(editFieldText ?: ""))
            editFieldView.hint = editFieldHint
            editFieldView.inputType = editFieldInputType
            editFieldView.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(editFieldMaxLength))
            // Button labels are upper-cased in the default locale; a null label leaves the button
            // text null.
            firstButtonTextView.text = firstButtonText?.toString()?.toUpperCase(Locale.getDefault())
            secondButtonTextView.text = secondButtonText?.toString()?.toUpperCase(Locale.getDefault())
        }
    }
}
