/*
 * Base for Flutter-hosted screens that relays each lifecycle, content-view, result, permission,
 * back and touch callback to an ActivityExtension. It also keeps the window's lock-screen
 * behaviour in step with whether a JniMeetingClient instance exists. The listener is registered in
 * onCreate and removed in onDestroy, and while it is registered, creation or destruction of a
 * meeting client makes updateLockFlags recompute the flags. Most relays call the Flutter
 * superclass first and the extension second, while dispatchTouchEvent and onBackPressed consult
 * the extension first. The extension's event callbacks and the dialog hooks get no-op or null
 * answers.
 */
package com.telvovia.sipphone.fcchd.ui.activities

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import com.telvovia.commonlib.ui.activities.ActivityExtension
import com.telvovia.commonlib.utils.Hardware
import com.telvovia.meetingclient.jni.JniMeetingClient

abstract class FlutterBaseActivity: io.flutter.embedding.android.FlutterActivity(), ActivityExtension.ExtensibleActivity<FlutterBaseActivity>, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * One extension exists per activity, created with the activity itself, and getExtension
     * returns this same object.
     */
    private val extension = ActivityExtension<FlutterBaseActivity>(this)
    /**
     * Both callbacks re-run updateLockFlags, which reads the current instance rather than the
     * argument, so creation and destruction are handled the same way.
     */
    private val jniMeetingClientListener = object : JniMeetingClient.InstanceListenerImpl() {
        override fun onJniMeetingClientCreated(jniClient: JniMeetingClient) {
            updateLockFlags()
        }
        override fun onJniMeetingClientDestroyed() {
            updateLockFlags()
        }
    }

    //***********************************************************************************************
    //region Life cycle methods
    //***********************************************************************************************

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        extension.handleOnActivityCreate(savedInstanceState)
        // Registered before the first updateLockFlags call below, so a client created from this
        // point on still updates the flags.
        JniMeetingClient.Instance.addListener(jniMeetingClientListener)
        // Orientation is set once here, and updateOrientation is public so callers can run it
        // again.
        updateOrientation()
        updateLockFlags()
    }

    override fun onDestroy() {
        super.onDestroy()
        extension.handleOnActivityDestroy()
        // Removal must stay paired with the add in onCreate, or the listener would keep calling
        // updateLockFlags on a destroyed activity.
        JniMeetingClient.Instance.removeListener(jniMeetingClientListener)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        extension.handleOnNewIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        extension.handleOnActivitySaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        extension.handleOnActivityRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        extension.handleOnActivityResume()
    }

    override fun onPause() {
        super.onPause()
        extension.handleOnActivityPause()
    }

    //endregion================================================================================

    //***********************************************************************************************
    //region setContentView methods
    //***********************************************************************************************

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // Each setContentView overload notifies the extension only after the view is in place.
        extension.handleOnActivityContentViewChange()
    }

    override fun setContentView(view: View) {
        super.setContentView(view)
        extension.handleOnActivityContentViewChange()
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        super.setContentView(view, params)
        extension.handleOnActivityContentViewChange()
    }

    //endregion================================================================================

    //***********************************************************************************************
    //region Request/Response methods
    //***********************************************************************************************

    override fun onBackPressed() {
        // A true result means the extension consumed the press, so the default back handling, such
        // as finishing, is skipped.
        if (!extension.handleOnActivityBackPress()) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        extension.handleOnActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code and the permission names are passed on, and grantResults stays
        // here.
        extension.handleOnActivityRequestPermissionsResult(requestCode, permissions)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The extension sees every touch before the views do, and its result is ignored, so it
        // never stops dispatch.
        extension.handleOnActivityDispatchTouchEvent(event)
        return super.dispatchTouchEvent(event)
    }

    //endregion================================================================================

    //***********************************************************************************************
    //region Parcelable methods
    //***********************************************************************************************

    override fun onParcelableFieldsRestored() {}

    //endregion================================================================================

    //***********************************************************************************************
    //region Activity extension events handling
    //***********************************************************************************************

    override fun handleBackKeyPress(): Boolean {
        // Returning false reports that the back key was not handled here.
        return false
    }

    /**
     * Reviewed permissions are not acted on in this class.
     */
    override fun onPermissionsReviewed(requestId: Int, userData: Bundle?, permissions: Array<out String>) {}

    //endregion================================================================================

    //***********************************************************************************************
    //region Extension access methods
    //***********************************************************************************************

    override fun getExtension(): ActivityExtension<FlutterBaseActivity> {
        return this.extension
    }

    //endregion================================================================================

    //***********************************************************************************************
    //region Orientation and lock flags management methods
    //***********************************************************************************************

    fun updateOrientation() {
        // Tablets leave the orientation choice to the system, and all other devices are fixed to
        // portrait.
        requestedOrientation = if(Hardware.isTabletFormFactor(this)) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    fun updateLockFlags() {
        // Only whether get(-1) returns an instance matters here, and the instance itself is not
        // used.
        val hasMeetingClient = JniMeetingClient.Instance.get(-1) != null

        // Show over the locked screen and dismiss the keyguard while a meeting client exists
        if(hasMeetingClient) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                             or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                               or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }

        // setShowWhenLocked exists from API 27, the first level above O, so older devices rely on
        // the window flags alone.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setShowWhenLocked(hasMeetingClient)
        }
    }

    //endregion================================================================================

    //***********************************************************************************************
    //region Dialog management methods
    //***********************************************************************************************

    override fun createDialog(dialogId: Int, args: Bundle?): Dialog? {
        // Returns null for every id, so this class supplies no dialogs of its own.
        return null
    }

    override fun createCustomProgressDialog(text: CharSequence?): Dialog? {
        // No progress dialog is built here either, unlike AppActivity.
        return null
    }

    //endregion================================================================================
}
