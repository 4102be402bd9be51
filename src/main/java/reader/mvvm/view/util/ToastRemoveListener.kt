package reader.mvvm.view.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewGroup
import reader.databinding.ToastLoaddingBinding

/** Removes the slid-in loading hint from [group] a moment after its slide ends. */
class ToastRemoveListener(private val binding: ToastLoaddingBinding, private val group: ViewGroup) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        group.postDelayed({ group.removeView(binding.root) }, 1500)
    }
}
