/*
 * Shows short text messages as in-app toasts on the top activity. Where it can, it reuses the
 * toast view already on screen, so repeated calls change its text and restart its timer instead of
 * stacking new toasts. The show overloads resolve an activity and text, then either create a new
 * ToastView or update the remembered one through updateToast, which also records the view in a
 * weak reference. showSystemToast instead uses the platform toast with the same layout and clears
 * window-manager toasts first. All of this expects the main thread, which is checked when the
 * object is first used.
 */
package com.telvovia.sipphone.fcchd.ui.toasts

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.text.util.Linkify
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.telvovia.commonlib.application.Application
import com.telvovia.commonlib.ui.ToastWindowManager
import com.telvovia.commonlib.utils.Assert
import com.telvovia.sipphone.fcchd.R

import java.lang.ref.WeakReference

object Toast {
    const val LONG_DURATION = 5000
    const val MEDIUM_DURATION = 3500
    const val SHORT_DURATION = 2000
    const val EXTRA_LONG_DURATION = 8000

    init {
        // Toasts are only handled on the main thread
        Assert.ASSERT(Looper.getMainLooper().thread === Thread.currentThread())
    }

    /**
     * Held weakly so a remembered view, which keeps its activity as context, does not keep that
     * activity alive after it is gone.
     */
    private var toastViewRef: WeakReference<ToastView>? = null

    fun show(textResId: Int, duration: Int) {
        val application = Application.getInstance()
        val activity = application.activities.topActivity
        val text = application.getString(textResId)
        // Nothing is shown when no activity is on top.
        if (activity != null && text != null) {
            show(activity, text, duration)
        }
    }

    fun show(text: CharSequence, duration: Int) {
        val activity = Application.getInstance().activities.topActivity
        activity?.also { show(it, text, duration) }
    }

    fun show(activity: Activity, text: CharSequence, duration: Int) {
        val toastView = toastViewRef?.get()
        // A new view is needed if the old one was collected, belongs to another activity, is no
        // longer visible, or the window manager no longer lists it; otherwise its text is replaced
        // in place.
        if (toastView == null || toastView.context !== activity || !toastView.isShown || !ToastWindowManager.getInstance().isToastShown(toastView)) {
            val newToastView = updateToast(ToastView(activity), text)
            SimpleToastView.showToast(toastView = newToastView, duration = duration, onClickListener = View.OnClickListener {
                // Tapping the toast dismisses every toast of this type.
                ToastWindowManager.getInstance().hideToasts(ToastView::class.java)
            })
        } else {
            updateToast(toastView, text)
        }
    }

    fun showSystemToast(context: Context, textResId: Int) {
        val text = context.getString(textResId)
        showSystemToast(context, text)
    }

    fun showSystemToast(context: Context, text: CharSequence) {
        val toast = android.widget.Toast(context)
        val layout = LayoutInflater.from(context).inflate(R.layout.toast_simple, null)
        val iconImageView = layout.findViewById<ImageView>(R.id.icon_image_view)
        val messageTextView = layout.findViewById<TextView>(R.id.message_text_view)
        iconImageView.setImageResource(R.drawable.ic_toast_notification)
        messageTextView.text = text
        toast.view = layout
        toast.duration = android.widget.Toast.LENGTH_LONG
        toast.setGravity(Gravity.FILL_HORIZONTAL or Gravity.BOTTOM, 0, 0)
        Linkify.addLinks(messageTextView, Linkify.WEB_URLS)
        // Hides the in-app toasts so they do not overlap the platform toast.
        ToastWindowManager.getInstance().hideToasts()
        toast.show()
    }

    private fun updateToast(toastView: ToastView, text: CharSequence): ToastView {
        if (toastViewRef?.get() !== toastView) {
            toastViewRef = WeakReference(toastView)
        }
        toastView.update(text)
        // Restarts the display timer so an updated toast stays for its full duration again.
        ToastWindowManager.getInstance().resetToastTimeout(toastView)
        return toastView
    }

    class ToastView : SimpleToastView {
        constructor(context: Context) : super(context) {
            init(null)
        }
        constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
            init(attrs)
        }
        constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
            init(attrs)
        }

        fun update(text: CharSequence) {
            iconImageView.setImageResource(R.drawable.ic_toast_notification)
            messageTextView.setText(text)
            Linkify.addLinks(messageTextView, Linkify.WEB_URLS)
        }

        private fun init(attrs: AttributeSet?) {
        }
    }
}
