package shared.app.core.mvvm.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.model.bean.HomeUpdateBean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import shared.app.core.databinding.ItemHomeUpdateBinding
import shared.tools.kit.base.ItemBinder
import tools.base.BaseApplication
import java.io.IOException

class HomeUpdateAdapter(private val context: Context) : RecyclerView.Adapter<HomeUpdateAdapter.Holder>() {
    class Holder(val binding: ItemHomeUpdateBinding) : RecyclerView.ViewHolder(binding.root)

    private val items = mutableListOf<HomeUpdateBean>()
    var onItemClickListener: ItemBinder.OnItemClickListener? = null

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<HomeUpdateBean>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<HomeUpdateBean>) {
        items.addAll(list)
        notifyItemRangeInserted(items.size - list.size, list.size)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemHomeUpdateBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.binding.tvTitle.text = item.title
        loadCover(holder.binding.ivCover, item.cover)
        holder.itemView.setOnClickListener {
            onItemClickListener?.onItemClick(it, holder.binding, item, holder.bindingAdapterPosition)
        }
    }

    private fun loadCover(view: ImageView, url: String?) {
        view.tag = url
        view.setImageResource(R.drawable.home_cover_placeholder)
        val request = runCatching { Request.Builder().url(url!!).build() }.getOrNull() ?: return
        BaseApplication.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                val bitmap = response.use { BitmapFactory.decodeStream(it.body()?.byteStream()) } ?: return
                view.post { if (view.tag == url) view.setImageBitmap(bitmap) }
            }
        })
    }
}
