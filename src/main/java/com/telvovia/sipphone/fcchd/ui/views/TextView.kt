/*
 * A text view that applies the fontFamilyPath and drawablesAutoScaleEnabled attributes when it is
 * built, and uses the bundled default font when no font path is set.
 */
package com.telvovia.sipphone.fcchd.ui.views

import android.content.Context
import android.util.AttributeSet
import com.telvovia.commonlib.ui.views.ExtendedTextView
import com.telvovia.commonlib.utils.ResourcesUtils
import com.telvovia.commonlib.utils.TextUtils
import com.telvovia.sipphone.fcchd.R

open class TextView : ExtendedTextView {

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

    /**
     * Every constructor calls this. The code constructor passes null attrs, so both attributes
     * take their defaults: no font path, which leads to the default font, and auto-scale enabled.
     */
    private fun init(attrs: AttributeSet?) {
        val fontFamilyPath = ResourcesUtils.getStringFromAttributes(
            context,
            attrs,
            R.styleable.ExtendedTextView,
            R.styleable.ExtendedTextView_fontFamilyPath
        )
        val drawablesAutoScaleEnabled =
            ResourcesUtils.getBooleanFromAttributes(
                context, attrs,
                R.styleable.ExtendedTextView,
                R.styleable.ExtendedTextView_drawablesAutoScaleEnabled,
                true
            )

        // Leaves any font chosen by the attribute untouched and fills in the default only when the
        // attribute is empty.
        if (TextUtils.isEmpty(fontFamilyPath)) {
            setFontFamilyPath("fonts/neue_haas_unica_normal")
        }

        setDrawablesAutoScaleEnabled(drawablesAutoScaleEnabled)
    }

}
