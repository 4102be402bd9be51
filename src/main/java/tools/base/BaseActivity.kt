/*
 * Base activity whose onCreate runs in a fixed order: build the view binding, show it, register
 * with EventBus when the class has a Subscribe method, then set up views and listeners. onDestroy
 * unregisters from EventBus. Subclasses must return a binding of type B from createBinding,
 * because the cast is unchecked.
 */
package tools.base

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import androidx.viewbinding.ViewBinding
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

abstract class BaseActivity<B : ViewBinding> : AppCompatActivity(), View.OnClickListener {
    lateinit var binding: B
    val activity: BaseActivity<B> get() = this

    abstract fun createBinding(): ViewBinding
    abstract fun initView()
    abstract fun initListener()

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast to B is erased at runtime, so a wrong binding type fails only where binding is
        // used as B.
        binding = createBinding() as B
        setContentView(binding.root)
        // EventBus.register throws for a class with no Subscribe method, so it runs only when one
        // exists. javaClass.methods lists public methods, including inherited ones.
        if (javaClass.methods.any { it.isAnnotationPresent(Subscribe::class.java) }) {
            EventBus.getDefault().register(this)
        }
        initView()
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    fun setStatusBarDarkFont(dark: Boolean) {
        // A light status bar means dark icons, so true gives dark status bar text.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = dark
    }

    override fun onClick(v: View) {
    }
}
