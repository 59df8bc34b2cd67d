/*
 * Restarts the ticker animation five seconds after it ends on its own, provided it was not
 * cancelled and the ticker text is still visible and non-blank.
 */
package com.talredor.player

import android.animation.Animator
import android.view.View

class TickerAnimatorListener(
    private val activity: MainActivity,
) : Animator.AnimatorListener {
    private var cancelled = false

    override fun onAnimationStart(animation: Animator) {
        cancelled = false
    }

    override fun onAnimationEnd(animation: Animator) {
        // Cancelling an animator also fires onAnimationEnd, so the cancelled flag is what keeps a
        // cancel from scheduling a restart.
        if (!cancelled && activity.tickerText.visibility == View.VISIBLE
            && activity.tickerText.text.isNotBlank()) {
            activity.tickerRestartPending = true
            activity.tickerText.postDelayed(activity.tickerRestartRunnable, 5_000)
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        cancelled = true
    }

    override fun onAnimationRepeat(animation: Animator) = Unit
}
