/*
 * Shows a three-column grid of comic updates. It starts from a cached first page, then fetches
 * fresh data. initView restores the cache, attaches the adapter, requests page 1 and places the
 * spring layout below the status bar and toolbar. initListener wires refresh, load more and item
 * clicks. The shared page counter links requests to results: onUpdateResult replaces the list and
 * saves it on page 1 and appends on later pages, while onError steps the counter back.
 */
package com.seldaro.manhua.mvvm.view.fragment

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.viewbinding.ViewBinding
import com.google.gson.reflect.TypeToken
import com.seldaro.manhua.mvvm.model.bean.HomeUpdateBean
import com.seldaro.manhua.mvvm.view.activity.ComicReadActivityV2
import com.shulin.tools.bean.Bean
import com.shulin.tools.widget.nestedscrolling.SpringLayout
import org.greenrobot.eventbus.EventBus
import shared.app.core.databinding.FragmentHomeUpdateBinding
import shared.app.core.mvvm.contract.HomeUpdatePresenter
import shared.app.core.mvvm.contract.HomeUpdateView
import shared.app.core.mvvm.view.adapter.HomeUpdateAdapter
import shared.app.core.mvvm.viewmodel.HomeUpdateViewModel
import shared.tools.kit.base.BaseFragment
import shared.tools.kit.base.ItemBinder
import tools.event.MessageEvent
import tools.util.ActivityUtil
import shared.tools.kit.utils.CacheUtils
import tools.util.JsonUtil
import java.lang.ref.WeakReference

class HomeUpdateFragment : BaseFragment(), HomeUpdateView {
    /**
     * Built on first access, which is the first requestData call in initView. The view model is
     * scoped to this fragment and is given a weak reference to the context, this lifecycle owner
     * and this view before createModel fills its model.
     */
    private val viewModel : HomeUpdatePresenter by lazy {
        val owner: Any = this
        val model = ViewModelProvider(this).get(HomeUpdateViewModel::class.java)
        if (owner is Activity) {
            model.context = WeakReference(owner.baseContext)
        } else {
            model.context = WeakReference((owner as Fragment).context)
        }
        model.lifecycleOwner = this
        model.view = this
        model.model = model.createModel()
        model
    }
    /**
     * Created with the fragment context the first time initView attaches it to the list.
     */
    private val adapter : HomeUpdateAdapter by lazy { HomeUpdateAdapter(getFragmentContext()) }
    private var comics: List<HomeUpdateBean>? = null
    /**
     * Stays 0 until the first request. For example, a refresh sets it to 1, and two load-mores
     * then ask for pages 2 and 3.
     */
    private var page = 0
    private fun requestData(){
        page = 1
        viewModel.loadUpdates(page, 30)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initView() {
        // The key is the class's string form followed by "comicList", the same string used when
        // page 1 is saved. If nothing is stored, comics stays null and the adapter starts empty.
        comics = CacheUtils.load(getFragmentContext(),"${HomeUpdateFragment::class.java}comicList",object : TypeToken<List<HomeUpdateBean>>(){})
        (getBinding() as FragmentHomeUpdateBinding).rv.layoutManager = GridLayoutManager(activity,3)
        (getBinding() as FragmentHomeUpdateBinding).rv.adapter = adapter
        comics?.let {
            adapter.setData(it)
        }
        // Page 1 is requested even when the cache filled the grid, so cached items show until the
        // response replaces them.
        requestData()
        //头部header的初始高度
        //状态栏
        val statusBarHeight: Float = let {
            // Looks up the system status bar dimension by name. If it is not found, -1 is used, so
            // the margin becomes 46dp minus one pixel.
            val resourceId: Int = getFragmentContext().resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                getFragmentContext().resources.getDimensionPixelSize(resourceId).toFloat()
            } else {
                -1f
            }
        }
        // 状态栏加toolbar
        val topMarginHeight = statusBarHeight + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46f, Resources.getSystem().displayMetrics)
        ((getBinding() as FragmentHomeUpdateBinding).sl.layoutParams as ConstraintLayout.LayoutParams).apply {
            // The margin is the status bar height plus 46dp in pixels. For example, a 24px bar at
            // density 3 gives 24 + 138 = 162px. Reassigning layoutParams makes the view apply the
            // new margin.
            this.setMargins(0, topMarginHeight.toInt(), 0, 0)
            (getBinding() as FragmentHomeUpdateBinding).sl.layoutParams = this
        }
    }

    override fun createBinding(): ViewBinding? {
        return FragmentHomeUpdateBinding.inflate(layoutInflater)
    }

    override fun initListener() {
        (getBinding() as FragmentHomeUpdateBinding).sl.setLoadMoreEnabled(true)
        (getBinding() as FragmentHomeUpdateBinding).sl.setRefreshEnabled(true)
        (getBinding() as FragmentHomeUpdateBinding).sl.setFlingLoadMoreEnable(true)
        (getBinding() as FragmentHomeUpdateBinding).sl.setOnOutOfBoundsListener(OutOfBoundsListener())
        (getBinding() as FragmentHomeUpdateBinding).sl.setOnRefreshLoadMoreListener(object : SpringLayout.OnRefreshLoadMoreListener{
            override fun onRefresh() {
                requestData()
            }

            override fun onLoadMore() {
                // The pre-increment means the counter already holds the requested page when the
                // result arrives.
                viewModel.loadUpdates(++page, 30)
            }
        })
        adapter.onItemClickListener = ComicClickListener()
    }
    // 打开漫画阅读页
    class ComicClickListener : ItemBinder.OnItemClickListener {
        /**
         * Passes the item's bookId and chapterId as strings under "comicId" and "chapterId" to the
         * reader screen.
         */
        override fun onItemClick(view: View?, binding: ViewBinding, data: Any, position: Int) {
            val bundle = Bundle()
            data as HomeUpdateBean
            bundle.putString("comicId", data.bookId.toString())
            bundle.putString("chapterId", data.chapterId.toString())
            ActivityUtil.startActivity(
                ComicReadActivityV2::class.java,
                bundle,
            )
        }
    }
    // 监听滑动恢复框
    class OutOfBoundsListener : SpringLayout.OnOutOfBoundsListener {
        /**
         * Only offsets of zero or more are posted, with event code 125. Negative offsets are
         * ignored.
         */
        override fun onOutOfBounds(offset: Float) {
            if (offset >= 0) {
                EventBus.getDefault().post(MessageEvent<Any>(125, offset))
            }
        }

    }

    override fun onError(throwable: Throwable) {
        // A failed load more gives its page back, so the next one asks for it again.
        if (page > 1) page--
    }

    override fun onUpdateResult(bean: Bean<List<HomeUpdateBean>>) {
        // Responses with any code other than 200 leave the current list as it is and count as errors.
        if (bean.code == 200) {
            bean.data?.let {
                // The branch follows the counter's current value, not the page a response was
                // requested for.
                when (page) {
                    1 -> {
                        adapter.setData(it)
                        // 缓存第一页数据
                        val key = "${HomeUpdateFragment::class.java}comicList"
                        val content = JsonUtil.toJson(it)
                        // If JSON conversion yields null, nothing is saved and the previous cache
                        // stays.
                        if (content != null) {
                            // Only the first page is cached, under the key initView reads.
                            getFragmentContext().getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString(key, content).apply()
                        }
                    }
                        else -> {
                            adapter.addData(it)
                        }
                }
            }
        } else onError(Throwable(bean.msg))
    }

    override fun onClick(v: View?) {

    }

}
