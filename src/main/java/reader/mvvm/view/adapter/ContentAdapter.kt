package reader.mvvm.view.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.seldaro.manhua.mvvm.model.bean.ChapterDetails
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import reader.databinding.ItemContentBinding
import tools.base.BaseAdapter
import tools.base.BaseApplication
import java.io.IOException

class ContentAdapter(context: Context) : BaseAdapter<ItemContentBinding, ChapterDetails.Content>() {
    private val main = Handler(context.mainLooper)

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup) = ItemContentBinding.inflate(inflater, parent)

    override fun bind(binding: ItemContentBinding, item: ChapterDetails.Content, position: Int) {
        val ad = item.type == 1
        binding.adSlot.visibility = if (ad) View.VISIBLE else View.GONE
        binding.iv.visibility = if (ad) View.GONE else View.VISIBLE
        binding.iv.setImageDrawable(null)
        val url = item.url
        binding.iv.tag = url
        if (ad || url == null) return
        BaseApplication.client.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                val bitmap = response.body()?.use { BitmapFactory.decodeStream(it.byteStream()) }
                main.post { if (binding.iv.tag == url) binding.iv.setImageBitmap(bitmap) }
            }
        })
    }
}
