/*
 * Tracks activities through weak references and starts new screens from the latest one that isn't
 * finishing. addActivity prunes collected and finishing entries first, so the list doesn't keep
 * growing with dead screens.
 */
package tools.util

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.lang.ref.WeakReference

object ActivityUtil {
    private val activities = mutableListOf<WeakReference<Activity>>()

    fun addActivity(activity: Activity) {
        activities.removeAll { it.get() == null || it.get()!!.isFinishing }
        activities.add(WeakReference(activity))
    }

    fun startActivity(cls: Class<*>, bundle: Bundle? = null) {
        // If no live activity is tracked, this returns and nothing starts.
        val top = activities.lastOrNull { it.get()?.isFinishing == false }?.get() ?: return
        val intent = Intent(top, cls)
        if (bundle != null) intent.putExtras(bundle)
        top.startActivity(intent)
    }
}
