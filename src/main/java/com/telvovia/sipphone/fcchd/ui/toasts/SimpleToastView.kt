/*
 * Provides a single-message toast view for subclasses to extend, plus a helper that displays such
 * a view in the shared ToastWindowManager. Each constructor inflates the simple layout into the
 * view itself and binds the icon and message views before any subclass constructor body runs, so
 * subclasses can use them at once. showToast then wraps the view with placement, stack depth,
 * animation and timing.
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

abstract class SimpleToastView : FrameLayout {
    /**
     * Assigned in init, which all three constructors call.
     */
    protected lateinit var iconImageView: ImageView
    protected lateinit var messageTextView: TextView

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
        LayoutInflater.from(context).inflate(R.layout.toast_simple, this)
        isClickable = true
        iconImageView = findViewById(R.id.icon_image_view)
        messageTextView = findViewById(R.id.message_text_view)
    }

    companion object {
        fun showToast(toastView: SimpleToastView,
                      gravity: Int = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
                      stack: Int = 2,
                      duration: Int = Toast.MEDIUM_DURATION,
                      onClickListener: View.OnClickListener? = null) {
            // Duration arrives as Int milliseconds to match the Toast constants and is widened to
            // Long for the builder, so the default MEDIUM_DURATION gives 3500L.
            ToastWindowManager.getInstance().showToast(ToastWindowManager.Builder().setView(toastView).setStack(stack).setOnClickListener(onClickListener).setGravity(gravity).setAnimationStyleResId(R.style.toastsAnimation).setDuration(duration.toLong()).build())
        }
    }
}
