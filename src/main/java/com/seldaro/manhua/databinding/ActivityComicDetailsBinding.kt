/*
 * Hand-written binding for the comic details screen. It exposes the title and download-count text
 * views and inflates without a parent, for the activity to attach.
 */
package com.seldaro.manhua.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.seldaro.manhua.R

class ActivityComicDetailsBinding(private val root: View) : ViewBinding {
    val tvTitle: TextView = root.findViewById(R.id.tv_title)
    val tvDownload: TextView = root.findViewById(R.id.tv_download)

    override fun getRoot(): View = root

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityComicDetailsBinding(inflater.inflate(R.layout.activity_comic_details, null, false))
    }
}
