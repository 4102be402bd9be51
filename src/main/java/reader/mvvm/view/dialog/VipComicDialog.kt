package reader.mvvm.view.dialog

import android.content.Context
import android.view.View
import com.seldaro.manhua.R
import com.seldaro.manhua.mvvm.view.activity.ComicReadActivityV2
import org.json.JSONObject
import tools.analytics.EventTracker

class VipComicDialog(context: Context, comicId: String) : TipDialog(context, "") {
    init {
        texts(R.string.vip_comic, R.string.open_vip)
        onRightClick = View.OnClickListener { (context as ComicReadActivityV2).unlockHelper.pay() }
        dialog.setOnShowListener { EventTracker.onEventV3("PageShow", JSONObject().put("vipComicPop", comicId)) }
    }
}
