/*
 * Builds a clickable toast with an icon and two text rows for subclasses to fill, and shows any
 * such view through the shared ToastWindowManager. Constructing a subclass inflates and binds the
 * views, the caller sets their content, and showToast fixes placement, stacking, animation and a
 * 3500 ms lifetime.
 */
package com.telvovia.sipphone.fcchd.ui.toasts

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.telvovia.commonlib.ui.ToastWindowManager
import com.telvovia.sipphone.fcchd.R

abstract class ExtendedToastView : FrameLayout {

    /**
     * Assigned in init from the inflated layout, and subclasses read them to set the toast
     * content.
     */
    protected var iconImageView: ImageView? = null
    protected var firstRowTextView: TextView? = null
    protected var secondRowTextView: TextView? = null

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.toast_extended, this)
        // Clickable views consume touch events, so taps land on this toast rather than passing
        // through it.
        isClickable = true
        iconImageView = findViewById(R.id.icon_image_view)
        firstRowTextView = findViewById(R.id.first_line_text_view)
        secondRowTextView = findViewById(R.id.second_line_text_view)
    }

    companion object {
        fun showToast(toastView: ExtendedToastView, onClickListener: View.OnClickListener? = null) {
            // Fills the width along the bottom edge, and 3500 ms equals Toast.MEDIUM_DURATION.
            ToastWindowManager.getInstance().showToast(ToastWindowManager.Builder().setView(toastView).setStack(2).setOnClickListener(onClickListener).setGravity(Gravity.FILL_HORIZONTAL or Gravity.BOTTOM).setAnimationStyleResId(R.style.toastsAnimation).setDuration(3500L).build())
        }

    }
}
