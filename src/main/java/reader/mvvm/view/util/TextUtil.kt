/*
 * Decodes Base64 text into a string using the platform's default charset.
 */
package reader.mvvm.view.util

import android.util.Base64

object TextUtil {
    fun convert(text: String, mode: String): String = text

    fun decode(text: String): String = String(Base64.decode(text, Base64.DEFAULT))
}
