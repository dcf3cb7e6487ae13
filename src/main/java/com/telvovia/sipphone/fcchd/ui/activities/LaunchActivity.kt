/*
 * Routes the app's entry points: it reads an embedded launch intent, or otherwise the intent's
 * data, decides what to start and finishes immediately. handleIntent fills launchIntent and
 * isRootTask from the incoming intent, and launchApplication acts on them, so the two must run in
 * that order. The companion builds the intent that starts this activity as the root of a fresh
 * task.
 */
package com.telvovia.sipphone.fcchd.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.telvovia.commonlib.utils.Assert
import com.telvovia.commonlib.utils.Log
import com.telvovia.sipphone.fcchd.R
import com.telvovia.sipphone.fcchd.config.LaunchConfiguration

class LaunchActivity : AppActivity<LaunchActivity>() {
    /**
     * Set by handleIntent, and null means no target was found.
     */
    private var launchIntent: Intent? = null
    /**
     * Decides whether FlutterActivity opens when there is no target, and defaults to false when
     * the extra is absent.
     */
    private var isRootTask = false

    companion object {
        private val LOGGER = Log.Logger(LaunchActivity::class.java)
        const val EXTRA_LAUNCH_INTENT = "LAUNCH_INTENT"
        const val EXTRA_IS_ROOT_TASK = "IS_ROOT_TASK"

        fun launch(context: Context, launchIntent: Intent?) {
            context.startActivity(getLaunchIntent(context, launchIntent))
        }

        /**
         * NEW_TASK together with CLEAR_TASK removes any activities already in the task, so this
         * activity starts as its root, which is why the root flag is always true here.
         */
        fun getLaunchIntent(context: Context, launchIntent: Intent?): Intent {
            return Intent(context, LaunchActivity::class.java).apply {
                putExtra(EXTRA_LAUNCH_INTENT, launchIntent)
                putExtra(EXTRA_IS_ROOT_TASK,  true)
                this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
        }
    }

    //***********************************************************************************************
    //region Override methods
    //***********************************************************************************************

    override val transitionAnimations: TransitionAnimations? get() = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        // handleIntent always ends in finish, so the layout is shown only briefly.
        handleIntent(intent)
    }

    //endregion================================================================================

    //***********************************************************************************************
    //region Intent handling methods
    //***********************************************************************************************

    private fun handleIntent(intent: Intent?) {
        LOGGER.d("Intent action: ${if (intent != null) intent.action else "NULL"}")
        LOGGER.d("Intent data: ${if (intent != null) intent.data else "NULL"}")
        LOGGER.d("Intent extras: ${if (intent != null) intent.extras else "NULL"}")
        if (intent != null) {
            // An embedded intent wins over the data URI, and the data is only consulted when no
            // embedded intent is present.
            launchIntent = intent.getParcelableExtra(EXTRA_LAUNCH_INTENT)
            isRootTask = intent.getBooleanExtra(EXTRA_IS_ROOT_TASK, false)
            if (launchIntent == null) {
                // convertLaunchConfigurationToIntent returns null for every configuration, so
                // launchIntent stays null on this path and only isRootTask decides the outcome.
                intent.data?.let { data ->
                    launchIntent = convertLaunchConfigurationToIntent(
                            LaunchConfiguration(data))
                }
            }
        } else {
            launchIntent = null
        }
        launchApplication()
    }

    //endregion================================================================================

    //***********************************************************************************************
    //region Application launch methods
    //***********************************************************************************************

    private fun launchApplication() {
        // The local copy lets the compiler smart-cast the mutable property to non-null.
        val launchIntent = this.launchIntent
        if (launchIntent != null) {
            startActivity(launchIntent)
        } else if (isRootTask) {
            startActivity(Intent(this, FlutterActivity::class.java))
        }
        // Finishes in every branch, so this screen never stays on the stack.
        finish()

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    //endregion================================================================================

    //***********************************************************************************************
    //region Parse/create Intent methods
    //***********************************************************************************************

    private fun convertLaunchConfigurationToIntent(launchConfiguration: LaunchConfiguration?): Intent? {
        // Launch types 0 and 1 are expected; no intent is created for either
        launchConfiguration?.let {
            when (it.launchType) {
                0, 1 -> {}
                else -> Assert.ASSERT()
            }
        }
        return null
    }

    //endregion================================================================================

}
