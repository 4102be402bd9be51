/*
 * Comic details screen that, given an "id" extra, asks ComicDetailsViewModelImpl for the comic.
 * When the id parses as an integer, it also asks for the download count. The title and count are
 * filled only by answers with code 200, and the chapter and error callbacks do nothing.
 */
package com.seldaro.manhua.mvvm.view.activity

import androidx.viewbinding.ViewBinding
import com.seldaro.manhua.R
import com.seldaro.manhua.databinding.ActivityComicDetailsBinding
import com.seldaro.manhua.mvvm.model.bean.ChapterDetails
import com.seldaro.manhua.mvvm.model.bean.Comic
import com.seldaro.manhua.mvvm.model.bean.download.ComicDownloadBean
import com.seldaro.manhua.mvvm.viewmode.ComicDetailsViewModelImpl
import com.shulin.tools.bean.Bean
import reader.mvvm.contract.ComicDetailsView
import tools.base.BaseActivity
import tools.base.ViewModelUtil

/** Shows a comic (extra "id"): its title and download count. */
class ComicDetailsActivity : BaseActivity<ActivityComicDetailsBinding>(), ComicDetailsView {

    override fun createBinding(): ViewBinding = ActivityComicDetailsBinding.inflate(layoutInflater)

    override fun initView() {
        // Without the extra, nothing is requested and the views keep their layout text.
        val id = intent.getStringExtra("id") ?: return
        val viewModel = ViewModelUtil.create(this, ComicDetailsViewModelImpl::class.java)
        viewModel.getComicDetails(id)
        // A non-numeric id such as "abc" skips the count request; "42" requests the count for 42.
        id.toIntOrNull()?.let { viewModel.getDownloadCount(it) }
    }

    override fun initListener() {
    }

    override fun onComicDetailLoaded(bean: Bean<Comic>) {
        if (bean.code == 200) binding.tvTitle.text = bean.data?.title
    }

    override fun onDownloadLoaded(bean: Bean<ComicDownloadBean>) {
        // Null data shows 0 through the download_count format string.
        if (bean.code == 200) binding.tvDownload.text = getString(R.string.download_count, bean.data?.count ?: 0)
    }

    override fun onChapterListLoaded(bean: Bean<String>) {
    }

    override fun onChapterLoaded(bean: Bean<ChapterDetails>) {
    }

    override fun onError(e: Throwable) {
    }
}
