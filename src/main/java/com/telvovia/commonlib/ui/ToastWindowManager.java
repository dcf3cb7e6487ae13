package com.telvovia.commonlib.ui;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * In-app toasts: each toast view is a panel window over the top activity's window, not
 * focusable, hidden after its duration. Toasts go on numbered stacks, one at a time per stack:
 * a new toast on a stack replaces the one shown there. Main thread only.
 */
public final class ToastWindowManager {
    private static final Log.Logger LOGGER = new Log.Logger(ToastWindowManager.class);

    private static ToastWindowManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The shown toasts by stack.
     */
    private final HashMap<Integer, ShownToast> mShownToasts = new HashMap<>();

    private ToastWindowManager() {
    }

    public static ToastWindowManager getInstance() {
        if (sInstance == null) {
            sInstance = new ToastWindowManager();
        }
        return sInstance;
    }

    /**
     * Shows the toast over the top activity; without one nothing is shown.
     */
    public void showToast(Toast toast) {
        final Activity activity = Application.getInstance().getActivities().getTopActivity();
        if (activity == null) {
            LOGGER.d("No activity to show a toast over");
            return;
        }
        hide(mShownToasts.get(toast.mStack));
        hide(find(toast.mView));

        final boolean fillHorizontal = (toast.mGravity & Gravity.FILL_HORIZONTAL) == Gravity.FILL_HORIZONTAL;
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                fillHorizontal ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = toast.mGravity;
        params.windowAnimations = toast.mAnimationStyleResId;
        toast.mView.setOnClickListener(toast.mOnClickListener);

        final ShownToast shownToast = new ShownToast(toast, activity.getWindowManager());
        shownToast.mWindowManager.addView(toast.mView, params);
        mShownToasts.put(toast.mStack, shownToast);
        mHandler.postDelayed(shownToast, toast.mDuration);
    }

    public boolean isToastShown(View view) {
        return find(view) != null;
    }

    /**
     * Starts the duration of the toast showing view again; nothing when it is not shown.
     */
    public void resetToastTimeout(View view) {
        final ShownToast shownToast = find(view);
        if (shownToast != null) {
            mHandler.removeCallbacks(shownToast);
            mHandler.postDelayed(shownToast, shownToast.mToast.mDuration);
        }
    }

    public void hideToasts() {
        for (final ShownToast shownToast : new ArrayList<>(mShownToasts.values())) {
            hide(shownToast);
        }
    }

    /**
     * Hides the toasts whose view is an instance of viewClass.
     */
    public void hideToasts(Class<?> viewClass) {
        for (final ShownToast shownToast : new ArrayList<>(mShownToasts.values())) {
            if (viewClass.isInstance(shownToast.mToast.mView)) {
                hide(shownToast);
            }
        }
    }

    private ShownToast find(View view) {
        for (final ShownToast shownToast : mShownToasts.values()) {
            if (shownToast.mToast.mView == view) {
                return shownToast;
            }
        }
        return null;
    }

    private void hide(ShownToast shownToast) {
        if (shownToast == null) {
            return;
        }
        mHandler.removeCallbacks(shownToast);
        mShownToasts.remove(shownToast.mToast.mStack);
        // The window is already gone when its activity was destroyed first. A window added in
        // this frame is not attached yet, but it has its parent (the window's root) at once.
        if (shownToast.mToast.mView.getParent() != null) {
            shownToast.mWindowManager.removeViewImmediate(shownToast.mToast.mView);
        }
    }

    /**
     * A toast on screen; run when its time is up.
     */
    private final class ShownToast implements Runnable {
        private final Toast mToast;
        private final WindowManager mWindowManager;

        ShownToast(Toast toast, WindowManager windowManager) {
            mToast = toast;
            mWindowManager = windowManager;
        }

        @Override
        public void run() {
            hide(this);
        }
    }

    /**
     * What to show, made by Builder.
     */
    public static final class Toast {
        private final View mView;
        private final int mStack;
        private final View.OnClickListener mOnClickListener;
        private final int mGravity;
        private final int mAnimationStyleResId;
        private final long mDuration;

        private Toast(Builder builder) {
            mView = builder.mView;
            mStack = builder.mStack;
            mOnClickListener = builder.mOnClickListener;
            mGravity = builder.mGravity;
            mAnimationStyleResId = builder.mAnimationStyleResId;
            mDuration = builder.mDuration;
        }
    }

    /**
     * By default: stack 0, centred at the bottom, no window animation, 3500 ms.
     */
    public static final class Builder {
        private View mView;
        private int mStack = 0;
        private View.OnClickListener mOnClickListener;
        private int mGravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        private int mAnimationStyleResId = 0;
        private long mDuration = 3500L;

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setStack(int stack) {
            mStack = stack;
            return this;
        }

        /**
         * Called on a tap on the toast; may be null.
         */
        public Builder setOnClickListener(View.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
            return this;
        }

        public Builder setGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        public Builder setAnimationStyleResId(int animationStyleResId) {
            mAnimationStyleResId = animationStyleResId;
            return this;
        }

        /**
         * In milliseconds.
         */
        public Builder setDuration(long duration) {
            mDuration = duration;
            return this;
        }

        public Toast build() {
            return new Toast(this);
        }
    }
}
