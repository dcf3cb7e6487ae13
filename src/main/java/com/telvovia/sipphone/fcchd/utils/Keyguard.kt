/*
 * Runs an action once the lock screen no longer blocks it. On Android O and later, if the keyguard
 * is locked, it asks the system to dismiss it for the given activity and runs the action only
 * after dismissal succeeds. In every other case the action runs at once.
 */
package com.telvovia.sipphone.fcchd.utils

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import com.telvovia.sipphone.fcchd.app.Application

/*
  Usage:

  Keyguard.dismissAndPerformAction(activity){
     //
     // Add action here
     //
  }

 */

object Keyguard {
    fun dismissAndPerformAction(activity: Activity, action: () -> Unit) {
        // requestDismissKeyguard is only available from Android O, so older versions run the
        // action directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val keyguardManager =
                (Application.getInstance()
                    .getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?)

            if ((keyguardManager != null) && (keyguardManager.isKeyguardLocked)) {
                keyguardManager.requestDismissKeyguard(
                    activity,
                    object : KeyguardManager.KeyguardDismissCallback() {
                        // Only success is handled, so if dismissal fails or is cancelled, the
                        // action does not run.
                        override fun onDismissSucceeded() {
                            action.invoke()
                        }
                    })
            } else {
                action.invoke()
            }
        } else {
            action.invoke()
        }
    }
}
