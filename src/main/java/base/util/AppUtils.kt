/*
 * Gives the external files directory for type, or else a subfolder of filesDir that it creates;
 * delete removes one file.
 */
package base.util

import android.content.Context
import java.io.File

object AppUtils {
    fun getDirPath(context: Context, type: String): String =
        (context.getExternalFilesDir(type) ?: File(context.filesDir, type).apply { mkdirs() }).path

    fun delete(path: String) = File(path).delete()
}
