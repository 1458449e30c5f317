/*
 * Brings local state up to date in two chained backend calls. The current user is fetched first.
 * Only when that succeeds are messages after the stored lastSync timestamp requested. The last
 * message's timestamp is saved, and each message is posted on the default EventBus. A failure at
 * either step ends the chain with callback.value, and success always ends it with true.
 */
package repository

import android.content.Context
import com.alvira.datingapp.events.MessageReceivedEvent
import com.alvira.datingapp.network.api.AccountApi
import com.alvira.datingapp.network.api.ResultCallback as ApiCallback
import com.alvira.datingapp.network.api.Backend
import com.alvira.datingapp.storage.model.ChatMessage
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.EventBus

/**
 * Refreshes the signed-in user, then posts a MessageReceivedEvent for each message received since the
 * last sync. The callback gets true, or its own value when a step failed.
 */
class UserSyncer(private val context: Context) {
    private val prefs = context.getSharedPreferences("sync", Context.MODE_PRIVATE)

    fun sync(callback: ResultCallback<Boolean>) {
        AccountApi(context).fetchCurrentUser(object : ApiCallback() {
            override fun onSuccess(data: Any?) = fetchMessages(callback)

            override fun onFailure() = callback.onResult(callback.value)
        })
    }

    private fun fetchMessages(callback: ResultCallback<Boolean>) {
        // Is 0 when nothing was stored yet, so the first request asks for messages after 0.
        val after = prefs.getLong("lastSync", 0)
        Backend.async(object : ApiCallback() {
            override fun onSuccess(data: Any?) {
                @Suppress("UNCHECKED_CAST")
                val messages = data as List<ChatMessage>
                // With timestamps 100 and 250 in that order, lastSync becomes 250 and the next
                // request asks after=250. An empty list leaves the mark unchanged but still
                // reports true.
                messages.lastOrNull()?.let { prefs.edit().putLong("lastSync", it.timestamp).apply() }
                messages.forEach { EventBus.getDefault().post(MessageReceivedEvent(it)) }
                callback.onResult(true)
            }

            override fun onFailure() = callback.onResult(callback.value)
        }) {
            Backend.request<List<ChatMessage>>(context, "GET", "messages/since?after=$after", null, object : TypeToken<List<ChatMessage>>() {}.type)
        }
    }
}
