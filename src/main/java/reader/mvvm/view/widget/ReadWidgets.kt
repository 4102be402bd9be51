/*
 * Reader widgets: a RecyclerView that reports single taps and can pinch-zoom itself, a draggable
 * frame holding a text icon with a close button, and a coupon subclass of that frame which shows a
 * voucher's title and amount. The RecyclerView feeds touch events to its gesture detectors before
 * normal dispatch, so its children still get every touch.
 */
package reader.mvvm.view.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.VoucherDetail

class ReadRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    fun interface OnEventListener { fun onTap() }

    private var enableScale = false
    private var listener: OnEventListener? = null
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scale builds up by multiplication and is clamped to 1..3. At 2.5 with factor 1.5 it
            // would reach 3.75, so it stops at 3; shrinking stops at 1.
            scaleX = (scaleX * detector.scaleFactor).coerceIn(1f, 3f)
            // Y copies X so the zoom stays uniform.
            scaleY = scaleX
            return true
        }
    })
    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Fires the listener on each single tap-up; dispatchTouchEvent ignores the returned value
        // either way.
        override fun onSingleTapUp(e: MotionEvent) = false.also { listener?.onTap() }
    })

    fun setEnableScale(enable: Boolean) { enableScale = enable }

    fun setOnEventListener(listener: OnEventListener) { this.listener = listener }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Both detectors see every event, and their results are ignored, so super still dispatches
        // the same touch to children; scaling runs only while enabled.
        tapDetector.onTouchEvent(ev)
        if (enableScale) scaleDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }
}

open class DragView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    protected val icon = TextView(context)
    private val close = ImageView(context)
    init {
        addView(icon)
        addView(close, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END))
    }

    fun setImageResource(res: Int) = icon.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0)

    fun setCloseImageRes(res: Int) = close.setImageResource(res)

    fun setClickIcon(listener: OnClickListener) = icon.setOnClickListener(listener)

    fun setClickClose(listener: OnClickListener) = close.setOnClickListener(listener)

    /**
     * Only moves are intercepted, so taps still reach the icon and the close button, while a drag
     * takes the gesture over to onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) = ev.actionMasked == MotionEvent.ACTION_MOVE

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Centres the view under the finger: raw X minus the layout left and half the width. E.g.
        // left 100, width 200 and rawX 400 give translationX 200.
        translationX = ev.rawX - left - width / 2f
        translationY = ev.rawY - top - height / 2f
        return true
    }
}

class CouponFloatView(context: Context, attrs: AttributeSet?) : DragView(context, attrs) {
    init {
        // Fixed opaque background colour behind the icon text.
        icon.setBackgroundColor(0xFFFF5722.toInt())
        icon.setTextColor(Color.WHITE)
        setCloseImageRes(R.mipmap.float_close)
    }

    fun show(context: Context, detail: VoucherDetail) {
        // Fills the voucher string resource with the title and the amount's string form.
        icon.text = context.getString(R.string.voucher, detail.title, detail.money.toString())
    }

    /**
     * Clears only the text; the view itself stays visible.
     */
    fun hide() { icon.text = "" }
}
