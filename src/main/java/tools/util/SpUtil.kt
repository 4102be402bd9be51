package tools.util

import android.content.Context
import com.google.gson.reflect.TypeToken

object SpUtil {
    /** The JSON list saved under [key] in the preferences file [key]. */
    fun <T> getList(context: Context, key: String, type: TypeToken<List<T>>): List<T>? =
        JsonUtil.fromJson(context.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, null), type)
}
