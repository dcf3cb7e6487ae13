/*
 * Forwards each Activity callback to a single ActivityExtension made from this instance. Most
 * callbacks call super first, but back press asks the extension first, and touch dispatch lets it
 * see the event before the views do. The ExtensibleActivity hooks get empty or null defaults that
 * subclasses override.
 */
package com.telvovia.commonlib.kotlin.ui.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import com.telvovia.commonlib.ui.activities.ActivityExtension

/**
 * Activity that delegates its life cycle to an ActivityExtension.
 */
abstract class BaseDelegatableActivity<T : BaseDelegatableActivity<T>> : Activity(), ActivityExtension.ExtensibleActivity<T> {

    /**
     * The cast gives the extension the concrete subtype T. It runs while this object is still
     * being constructed, so subclass fields are not set yet when the extension receives it.
     */
    @Suppress("UNCHECKED_CAST", "LeakingThis")
    private val extension = ActivityExtension<T>(this as T)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        extension.handleOnActivityCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The extension's teardown runs after the framework's own onDestroy.
        extension.handleOnActivityDestroy()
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

    override fun onBackPressed() {
        // When the extension reports the press handled, super is skipped and the activity does not
        // take the default back action.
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
        // Only the request code and the permission names reach the extension.
        extension.handleOnActivityRequestPermissionsResult(requestCode, permissions)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The extension's result is not used, so every event still goes on to super and the views.
        extension.handleOnActivityDispatchTouchEvent(event)
        return super.dispatchTouchEvent(event)
    }

    override fun onParcelableFieldsRestored() {}

    /**
     * Returns false, so by default the back key is left to the normal handling.
     */
    override fun handleBackKeyPress(): Boolean = false

    override fun onPermissionsReviewed(requestId: Int, userData: Bundle?, permissions: Array<out String>) {}

    override fun getExtension(): ActivityExtension<T> = extension

    /**
     * No dialogs by default: both factories return null.
     */
    override fun createDialog(dialogId: Int, args: Bundle?): Dialog? = null

    override fun createCustomProgressDialog(text: CharSequence?): Dialog? = null
}
