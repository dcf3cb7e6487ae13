/*
 * An input field that reads its font, auto-scale and clear-button settings from XML attributes
 * when it is built, and falls back to a bundled default font when none is given. While it has
 * focus and holds text, it shows a clear icon at the right. Tapping that icon empties the field
 * and opens the soft keyboard. Changing showClearInputButton refreshes the icons through
 * updateIcons, and doUpdateIcons decides on each refresh whether the clear icon is added.
 */
package com.telvovia.sipphone.fcchd.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.telvovia.commonlib.ui.views.ExtendedEditText
import com.telvovia.commonlib.ui.views.TextViewIconsLayout
import com.telvovia.commonlib.utils.KeyboardUtils
import com.telvovia.commonlib.utils.ResourcesUtils
import com.telvovia.commonlib.utils.TextUtils
import com.telvovia.sipphone.fcchd.R

class EditText : ExtendedEditText {
    companion object {
        const val ICON_ID_CLEAR_INPUT = 0
    }

    private var clearInputIcon: TextViewIconsLayout.Icon? = null

    /**
     * The setter only refreshes icons when the value actually changes. Because the field starts as
     * true, the assignment in init refreshes only when the attribute is false, and that happens
     * before clearInputIcon exists.
     */
    var showClearInputButton: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                onShowClearInputButtonSet()
            }
        }

    //
    // Constructors
    //

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        val fontFamilyPath = ResourcesUtils.getStringFromAttributes(
            context,
            attrs,
            R.styleable.ExtendedEditText,
            R.styleable.ExtendedEditText_fontFamilyPath
        )
        // Uses the drawable given by the clearInputIcon attribute, or ic_edit_view_clear_red when
        // the attribute is absent or attrs is null.
        val initialClearInputIconDrawable =
            ContextCompat.getDrawable(
                context,
                ResourcesUtils.getResourceRefFromAttributes(
                    context,
                    attrs,
                    R.styleable.EditText,
                    R.styleable.EditText_clearInputIcon,
                    R.drawable.ic_edit_view_clear_red
                )
            )
        val drawablesAutoScaleEnabled =
            ResourcesUtils.getBooleanFromAttributes(
                context, attrs,
                R.styleable.ExtendedEditText,
                R.styleable.ExtendedEditText_drawablesAutoScaleEnabled,
                true
            )
        showClearInputButton =
                ResourcesUtils.getBooleanFromAttributes(
                    context, attrs,
                    R.styleable.EditText,
                    R.styleable.EditText_showClearInputButton,
                    true
                )
        clearInputIcon = TextViewIconsLayout.Icon(
            ICON_ID_CLEAR_INPUT,
            TextViewIconsLayout.POSITION_RIGHT,
            initialClearInputIconDrawable
        )
        // The default font is applied only when the fontFamilyPath attribute gave no value.
        if (TextUtils.isEmpty(fontFamilyPath)) {
            setFontFamilyPath("fonts/neue_haas_unica_normal")
        }
        setDrawablesAutoScaleEnabled(drawablesAutoScaleEnabled)
    }

    //
    // Icons
    //

    override fun doUpdateIcons(icons: ArrayList<TextViewIconsLayout.Icon>) {
        super.doUpdateIcons(icons)

        // The clear icon is added after the base class's icons only when all four conditions hold.
        // For example, a focused but empty field shows no icon. The null check also covers the
        // refresh that init can trigger before the icon is created.
        if (showClearInputButton && (clearInputIcon != null) && !TextUtils.isEmpty(
                text
            ) && isFocused
        ) {
            icons.add(clearInputIcon!!)
        }
    }

    /**
     * The base class handles the click first. Only the clear icon's id triggers clearing.
     */
    override fun onIconClick(iconId: Int) {
        super.onIconClick(iconId)
        if (iconId == ICON_ID_CLEAR_INPUT) {
            setText(null)

            //
            // Show soft keyboard
            //

            KeyboardUtils.showSoftKeyboard(this)
        }
    }

    //
    // Handlers
    //

    private fun onShowClearInputButtonSet() {
        updateIcons()
    }
}
