// Stand-in for com.shulin.tools' SpringLayout (an outside library no registry serves): a layout around one
// scrolling child that lets it be pulled past its top (refresh) or its end (load more) and springs back.
package com.shulin.tools.widget.nestedscrolling

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

class SpringLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    interface OnRefreshLoadMoreListener {
        fun onRefresh()
        fun onLoadMore()
    }

    interface OnOutOfBoundsListener {
        fun onOutOfBounds(offset: Float)
    }

    private var refreshEnabled = false
    private var loadMoreEnabled = false
    private var flingLoadMore = false
    private var refreshLoadMoreListener: OnRefreshLoadMoreListener? = null
    private var outOfBoundsListener: OnOutOfBoundsListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val threshold = 60 * resources.displayMetrics.density
    private var downY = 0f
    private var offset = 0f

    fun setRefreshEnabled(enabled: Boolean) { refreshEnabled = enabled }
    fun setLoadMoreEnabled(enabled: Boolean) { loadMoreEnabled = enabled }
    fun setFlingLoadMoreEnable(enabled: Boolean) { flingLoadMore = enabled }
    fun setOnRefreshLoadMoreListener(listener: OnRefreshLoadMoreListener) { refreshLoadMoreListener = listener }
    fun setOnOutOfBoundsListener(listener: OnOutOfBoundsListener) { outOfBoundsListener = listener }

    private val content: View? get() = if (childCount > 0) getChildAt(0) else null

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        // A fling that ends at the bottom asks for more when fling loading is on.
        (child as? RecyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && flingLoadMore && loadMoreEnabled &&
                    !recyclerView.canScrollVertically(1)) refreshLoadMoreListener?.onLoadMore()
            }
        })
    }

    private fun pulling(dy: Float): Boolean {
        val child = content ?: return false
        return (dy > touchSlop && refreshEnabled && !child.canScrollVertically(-1)) ||
            (dy < -touchSlop && loadMoreEnabled && !child.canScrollVertically(1))
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_MOVE -> return pulling(ev.y - downY)
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - downY
                offset = if ((dy > 0 && refreshEnabled) || (dy < 0 && loadMoreEnabled)) dy / 2 else 0f
                content?.translationY = offset
                outOfBoundsListener?.onOutOfBounds(offset)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (offset >= threshold) refreshLoadMoreListener?.onRefresh()
                if (offset <= -threshold) refreshLoadMoreListener?.onLoadMore()
                offset = 0f
                content?.animate()?.translationY(0f)?.start()
            }
        }
        return true
    }
}
