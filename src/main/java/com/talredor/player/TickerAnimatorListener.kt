package com.talredor.player

import kotlin.jvm.internal.Ref

class TickerAnimatorListener(
    private val cancelled: Ref.BooleanRef,
    private val activity: MainActivity,
) : android.animation.Animator.AnimatorListener {
    /**
     * Reset on every start so an earlier cancel doesn't block the next restart.
     */
    override fun onAnimationStart(animation: android.animation.Animator) {
        cancelled.element = false
    }

    /**
     * Android also calls onAnimationEnd after a cancel, so the flag stops a cancelled ticker from
     * rescheduling.
     */
    override fun onAnimationEnd(animation: android.animation.Animator) {
        if (!cancelled.element && activity.tickerText.visibility == android.view.View.VISIBLE
            && activity.tickerText.text.isNotBlank()) {
            activity.tickerRestartPending = true
            activity.tickerText.postDelayed(activity.tickerRestartRunnable, 5_000)
        }
    }

    override fun onAnimationCancel(animation: android.animation.Animator) {
        cancelled.element = true
    }

    override fun onAnimationRepeat(animation: android.animation.Animator) = Unit
}
