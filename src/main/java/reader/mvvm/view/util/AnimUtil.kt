package reader.mvvm.view.util

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View

object AnimUtil {
    fun pulse(view: View, scale: Float): AnimatorSet {
        val set = AnimatorSet()
        set.playTogether(listOf("scaleX", "scaleY").map {
            ObjectAnimator.ofFloat(view, it, 1f, scale).apply {
                duration = 600
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
            }
        })
        return set
    }
}
