/*
 * A horizontal progress bar built from XML attributes; setPosition assigns progress directly,
 * within ProgressBar's max, which defaults to 100.
 */
package app.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class ProgressView(context: Context, attrs: AttributeSet?) :
    ProgressBar(context, attrs, 0, android.R.style.Widget_ProgressBar_Horizontal) {
    fun setPosition(position: Int) {
        progress = position
    }
}
