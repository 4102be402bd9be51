package reader.mvvm.view.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewGroup
import reader.databinding.ToastLoaddingBinding

class ToastRemoveListener(private val binding: ToastLoaddingBinding, private val group: ViewGroup) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        group.postDelayed({ group.removeView(binding.root) }, 1500)
    }
}
