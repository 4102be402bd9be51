/*
 * Base fragment whose subclass supplies a view binding, then sets up its views and listeners once
 * the view exists. onCreateView keeps the binding and returns its root, so a null binding gives no
 * view. With no view, onViewCreated and the setup hooks don't run.
 */
package shared.tools.kit.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

abstract class BaseFragment : Fragment(), View.OnClickListener {
    private var binding: ViewBinding? = null

    abstract fun createBinding(): ViewBinding?
    abstract fun initView()
    abstract fun initListener()

    fun getFragmentContext(): Context = requireContext()

    fun getBinding(): ViewBinding? = binding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // getBinding returns this same instance afterwards.
        binding = createBinding()
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Views are set up before listeners, so listeners can rely on initialised views.
        initView()
        initListener()
    }
}
