// Stand-in for the analytics SDK: records each event in memory instead of sending it.
package tools.analytics

import android.view.View
import org.json.JSONObject

object EventTracker {
    val events = mutableListOf<Pair<String, JSONObject?>>()

    fun onEventV3(name: String, params: JSONObject?) {
        events.add(name to params)
    }

    fun eventV3(name: String) = onEventV3(name, null)

    fun trackClick(view: View) = onEventV3("click", JSONObject().put("viewId", view.id))

    fun onStopTrackingTouch(view: View) = trackClick(view)
}
