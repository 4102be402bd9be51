package reader.mvvm.view.widget

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.recyclerview.widget.RecyclerView

class ReadRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    fun interface OnEventListener {
        fun onTap()
    }

    private var enableScale = false
    private var listener: OnEventListener? = null
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scale = (scaleX * detector.scaleFactor).coerceIn(1f, 3f)
            scaleX = scale
            scaleY = scale
            return true
        }
    })
    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            listener?.onTap()
            return false
        }
    })

    fun setEnableScale(enable: Boolean) {
        enableScale = enable
    }

    fun setOnEventListener(listener: OnEventListener) {
        this.listener = listener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        tapDetector.onTouchEvent(ev)
        if (enableScale) scaleDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }
}
