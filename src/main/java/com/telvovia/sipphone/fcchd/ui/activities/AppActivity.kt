/*
 * Base for the app's screens that plays one pair of window animations when a screen opens and
 * another pair when it finishes, and supplies a ProgressDialog for the inherited progress-dialog
 * hook. Subclasses choose the animations by overriding transitionAnimations, and returning null
 * leaves the platform's default transition in place. The companion holds two ready-made sets, with
 * horizontal slides as the default.
 */
package com.telvovia.sipphone.fcchd.ui.activities

import android.app.Dialog
import android.os.Bundle
import com.telvovia.commonlib.kotlin.ui.activities.BaseDelegatableActivity
import com.telvovia.sipphone.fcchd.R
import com.telvovia.sipphone.fcchd.ui.dialogs.ProgressDialog

/**
 * The type parameter is the concrete subclass itself, passed on to BaseDelegatableActivity.
 */
abstract class AppActivity<T: AppActivity<T>>: BaseDelegatableActivity<T>() {

    protected open val transitionAnimations: TransitionAnimations? get() = HORIZONTAL_SLIDE_ANIMATION

    //***********************************************************************************************
    //region Override methods
    //***********************************************************************************************

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate and reads the open getter, so a subclass that returns null, as
        // LaunchActivity does, skips the override entirely.
        overrideAppearanceTransitionAnimations(transitionAnimations)
    }

    override fun finish() {
        super.finish()
        // overridePendingTransition only takes effect right after finish or startActivity, so this
        // call must stay after super.finish.
        overrideDisappearanceTransitionAnimations(transitionAnimations)
    }

    override fun createCustomProgressDialog(text: CharSequence?): Dialog {
        // text may be null and is set on the dialog as given.
        return ProgressDialog(this).apply { this.messageText = text }
    }

    //endregion================================================================================

    //***********************************************************************************************
    //region Transition animations methods
    //***********************************************************************************************

    protected fun overrideAppearanceTransitionAnimations(transitionAnimations: TransitionAnimations?) {
        transitionAnimations?.let {
            overridePendingTransition(
                    it.appearanceEnterAnimationResId,
                    it.appearanceExitAnimationResId)
        }
    }

    protected fun overrideDisappearanceTransitionAnimations(transitionAnimations: TransitionAnimations?) {
        transitionAnimations?.let {
            overridePendingTransition(
                    it.disappearanceEnterAnimationResId,
                    it.disappearanceExitAnimationResId)
        }
    }

    protected open val isAppConfigurationValidationEnabled: Boolean get() = true

    //endregion================================================================================

    //***********************************************************************************************
    //region Companion objects
    //***********************************************************************************************

    data class TransitionAnimations(val appearanceEnterAnimationResId: Int,
                                    val appearanceExitAnimationResId: Int,
                                    val disappearanceEnterAnimationResId: Int,
                                    val disappearanceExitAnimationResId: Int)

    companion object {
        /**
         * On opening, the new screen slides in from the right while the old one slides out to the
         * left. On finishing, the previous screen slides back in from the left while this one
         * leaves to the right.
         */
        val HORIZONTAL_SLIDE_ANIMATION = TransitionAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right)

        /**
         * On opening, the new screen rises from the bottom over a fading screen. On finishing, the
         * previous screen fades in while this one drops out at the bottom.
         */
        val VERTICAL_SLIDE_ANIMATION = TransitionAnimations(
                R.anim.slide_in_bottom, R.anim.fade_out,
                R.anim.fade_in, R.anim.slide_out_bottom)
    }

    //endregion================================================================================
}
