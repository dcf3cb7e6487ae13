package com.telvovia.meetingclient.jni.views.controllers.actionables;

import android.view.View;

/**
 * Binds a meeting action to a view: a tap performs the action, update() shows its compound
 * state, and subclasses follow the meeting only while the view is attached (they add their
 * listeners in onViewAttachedToWindow and remove them in onViewDetachedFromWindow, calling super).
 */
public abstract class JniActionViewController {
    private final JniActionView mActionView;
    private boolean mAttached;
    /**
     * The view was attached before this controller existed. Subclass listeners exist only once
     * their constructor runs, so the attach is handled at the first update(), which every
     * subclass constructor calls.
     */
    private boolean mAttachPending;

    private final View.OnAttachStateChangeListener mAttachStateChangeListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            if (!mAttached) {
                mAttachPending = false;
                JniActionViewController.this.onViewAttachedToWindow();
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            if (mAttached) {
                JniActionViewController.this.onViewDetachedFromWindow();
            }
        }
    };

    public <V extends View & JniActionView> JniActionViewController(V view) {
        mActionView = view;
        view.addOnAttachStateChangeListener(mAttachStateChangeListener);
        view.setOnClickListener(v -> performAction());
        mAttachPending = view.isAttachedToWindow();
    }

    /**
     * Shows the current state, which may have changed while the view was detached.
     */
    public void onViewAttachedToWindow() {
        mAttached = true;
        update();
    }

    public void onViewDetachedFromWindow() {
        mAttached = false;
    }

    public abstract void performAction();

    public abstract int getCompoundState();

    public void update() {
        if (mAttachPending) {
            mAttachPending = false;
            onViewAttachedToWindow();
        }
        mActionView.setCompoundState(getCompoundState());
    }
}
