package tools.util

import android.widget.Toast

/** The one toast that rapid messages reuse. */
object ToastHolder {
    var toast: Toast? = null
}
