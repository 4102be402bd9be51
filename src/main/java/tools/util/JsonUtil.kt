/*
 * Wraps one shared Gson instance to turn objects into JSON strings and back. A null input gives
 * null, and a parse failure also gives null instead of throwing. Copies are made by serializing an
 * object and parsing the result back.
 */
package tools.util

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

object JsonUtil {
    private val gson = Gson()

    fun print(any: Any?) {
        Log.d("JsonUtil", if (any is JSONObject) any.toString() else toJson(any) ?: "null")
    }

    fun toJson(any: Any?): String? = any?.let { gson.toJson(it) }

    fun <T> fromJson(json: String?, cls: Class<T>): T? =
        json?.let { runCatching { gson.fromJson(it, cls) }.getOrNull() }

    fun <T> fromJson(json: String?, type: TypeToken<T>): T? =
        json?.let { runCatching { gson.fromJson<T>(it, type.type) }.getOrNull() }

    fun <T> deepCopy(any: Any?, cls: Class<T>): T? = fromJson(toJson(any), cls)

    fun <T> copy(any: Any?, type: TypeToken<T>): T? = fromJson(toJson(any), type)

    /**
     * Changes the passed object in place, and put replaces any existing platform or time keys.
     */
    fun addCommonParams(json: JSONObject) {
        json.put("platform", "android")
        json.put("time", System.currentTimeMillis())
    }
}
