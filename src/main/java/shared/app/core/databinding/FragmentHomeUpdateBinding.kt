/*
 * View binding for the home updates fragment layout; it looks up the spring layout and the
 * recycler view once, when it is built. inflate passes no parent, so the layout's root params are
 * not resolved against a container.
 */
package shared.app.core.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.seldaro.manhua.R
import com.shulin.tools.widget.nestedscrolling.SpringLayout

class FragmentHomeUpdateBinding(private val root: View) : ViewBinding {
    val sl: SpringLayout = root.findViewById(R.id.sl)
    val rv: RecyclerView = root.findViewById(R.id.rv)

    override fun getRoot(): View = root

    companion object {
        fun inflate(inflater: LayoutInflater) =
            FragmentHomeUpdateBinding(inflater.inflate(R.layout.fragment_home_update, null, false))
    }
}
