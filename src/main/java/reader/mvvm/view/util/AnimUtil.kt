/*
 * pulse builds, but does not start, a set that scales a view on both axes from 1 to scale and back
 * forever, 600 ms each way; the caller starts and cancels it. ToastRemoveListener removes a
 * loading toast's root from its group 1.5 seconds after its animation ends, posting the removal on
 * the group itself.
 */
package reader.mvvm.view.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import reader.databinding.ToastLoaddingBinding

object AnimUtil {
    fun pulse(view: View, scale: Float) = AnimatorSet().apply {
        playTogether(listOf("scaleX", "scaleY").map {
            ObjectAnimator.ofFloat(view, it, 1f, scale).apply {
                duration = 600
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
            }
        })
    }
}

class ToastRemoveListener(private val binding: ToastLoaddingBinding, private val group: ViewGroup) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) { group.postDelayed({ group.removeView(binding.root) }, 1500) }
}
