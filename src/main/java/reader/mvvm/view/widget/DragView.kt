package reader.mvvm.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.abs

open class DragView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    protected val icon = TextView(context)
    private val close = ImageView(context)
    private var downX = 0f
    private var downY = 0f
    private var moved = false

    init {
        addView(icon)
        addView(close, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END))
    }

    fun setImageResource(res: Int) = icon.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0)

    fun setCloseImageRes(res: Int) = close.setImageResource(res)

    fun setClickIcon(listener: OnClickListener) = icon.setOnClickListener(listener)

    fun setClickClose(listener: OnClickListener) = close.setOnClickListener(listener)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = ev.rawX - translationX
            downY = ev.rawY - translationY
            moved = false
        }
        return ev.actionMasked == MotionEvent.ACTION_MOVE && (moved || abs(ev.rawY - downY - translationY) > 16)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
            moved = true
            translationX = ev.rawX - downX
            translationY = ev.rawY - downY
        }
        return true
    }
}
