/*
 * Reads the JSON stored under key in a preferences file of the same name, and parses it into the
 * type given by the token.
 */
package shared.tools.kit.utils

import android.content.Context
import com.google.gson.reflect.TypeToken
import tools.util.JsonUtil

object CacheUtils {
    fun <T> load(context: Context, key: String, type: TypeToken<T>): T? =
        JsonUtil.fromJson(context.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, null), type)
}
