/*
 * Trampoline that forwards whatever intent opened it to LaunchActivity, then finishes at once with
 * a fade.
 */
package com.telvovia.sipphone.fcchd.ui.activities

import android.content.Intent
import android.os.Bundle
import com.telvovia.sipphone.fcchd.R

class IntentsReceiverActivity: AppActivity<IntentsReceiverActivity>() {

    //***********************************************************************************************
    //region Override methods
    //***********************************************************************************************

    override val transitionAnimations: TransitionAnimations? get() = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = this.intent
        val launchIntent = Intent(this, LaunchActivity::class.java).apply {
            action = intent?.action
            data = intent?.data
            intent?.let {
                putExtras(it)
                // Strips any nested launch intent from the copied extras, so LaunchActivity falls
                // back to the intent's data.
                removeExtra(LaunchActivity.EXTRA_LAUNCH_INTENT)
            }
        }
        // Set after putExtras, so the real isTaskRoot value overrides any incoming value of this
        // extra.
        startActivity(launchIntent.putExtra(LaunchActivity.EXTRA_IS_ROOT_TASK, isTaskRoot))
        finish()

        // transitionAnimations is null, so AppActivity applies nothing, and this fade, placed
        // right after finish, is the only transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    //endregion================================================================================
}
