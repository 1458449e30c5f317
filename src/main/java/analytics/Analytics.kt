/*
 * Tracks analytics events by writing each one to Logcat through one shared tracker.
 */
package analytics

import android.content.Context
import android.util.Log

enum class EventType(val key: String) {
    RECEIVE_PUSH("receive_push")
}

class EventParam(val name: String, val value: String?)

object Analytics {

    /** Records each event to Logcat under the tag "Analytics". */
    class Tracker {
        fun track(context: Context, type: EventType, vararg params: EventParam) {
            // For example, RECEIVE_PUSH with a param id=7 logs "receive_push id=7", and a null
            // value prints as null.
            Log.i("Analytics", type.key + params.joinToString("") { " ${it.name}=${it.value}" })
        }
    }

    val tracker = Tracker()
}
