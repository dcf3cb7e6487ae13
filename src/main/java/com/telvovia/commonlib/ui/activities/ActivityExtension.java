/*
 * Forwards an activity's life cycle events to the Application singleton, and its permission
 * results to PermissionsController. The activity implements ExtensibleActivity, builds an
 * extension around itself and calls the matching handle method from each of its own callbacks.
 * Back presses and state restore are routed back to the activity through the interface.
 */
package com.telvovia.commonlib.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.permissions.PermissionsController;

/**
 * What an activity delegates its life cycle to: it keeps the application's activity list and
 * foreground state, and hands permission results to PermissionsController.
 */
public class ActivityExtension<T extends Activity & ActivityExtension.ExtensibleActivity<T>> {

    /**
     * Callbacks the extension needs from its activity; the activity type must both extend Activity
     * and implement this interface.
     */
    public interface ExtensibleActivity<T extends Activity & ExtensibleActivity<T>> {
        void onParcelableFieldsRestored();

        boolean handleBackKeyPress();

        void onPermissionsReviewed(int requestId, Bundle userData, String[] permissions);

        ActivityExtension<T> getExtension();

        Dialog createDialog(int dialogId, Bundle args);

        Dialog createCustomProgressDialog(CharSequence text);
    }

    /**
     * The activity served, set once in the constructor; each Application report passes it along.
     */
    private final T mActivity;

    public ActivityExtension(T activity) {
        mActivity = activity;
    }

    public void handleOnActivityCreate(Bundle savedInstanceState) {
        Application.getInstance().onActivityCreated(mActivity);
    }

    public void handleOnActivityDestroy() {
        Application.getInstance().onActivityDestroyed(mActivity);
    }

    public void handleOnNewIntent(Intent intent) {
        // Without this, getIntent keeps returning the intent that first launched the activity.
        mActivity.setIntent(intent);
    }

    public void handleOnActivitySaveInstanceState(Bundle outState) {
    }

    public void handleOnActivityRestoreInstanceState(Bundle savedInstanceState) {
        // Called only after the restore step, so the activity's restored fields are available to
        // it.
        mActivity.onParcelableFieldsRestored();
    }

    public void handleOnActivityResume() {
        Application.getInstance().onActivityResumed(mActivity);
    }

    public void handleOnActivityPause() {
        Application.getInstance().onActivityPaused(mActivity);
    }

    public void handleOnActivityContentViewChange() {
    }

    /**
     * True when the activity took the back press itself.
     */
    public boolean handleOnActivityBackPress() {
        // The extension adds nothing here; the activity's own handler decides the result.
        return mActivity.handleBackKeyPress();
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void handleOnActivityRequestPermissionsResult(int requestCode, String[] permissions) {
        PermissionsController.getInstance().onRequestPermissionsResult(requestCode, permissions);
    }

    public void handleOnActivityDispatchTouchEvent(MotionEvent event) {
    }
}
