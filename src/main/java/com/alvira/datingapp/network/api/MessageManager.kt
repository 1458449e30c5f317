/*
 * Does the backend work for chat messages: paged loading and sending. A send first marks the
 * message as sending and posts it, then runs the request on a worker thread. A successful answer
 * stores the returned signed-in user and posts the backend's copy of the message. Any failure
 * marks the local message failed and posts it again. The caller's callback runs on the main thread
 * after these posts.
 */
package com.alvira.datingapp.network.api

import android.content.Context
import com.alvira.datingapp.events.MessageCreatedEvent
import com.alvira.datingapp.events.MessageUpdatedEvent
import com.alvira.datingapp.network.response.model.PagingResponse
import com.alvira.datingapp.network.response.model.SendMessageResponse
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.User
import org.greenrobot.eventbus.EventBus
import java.util.UUID

/**
 * Loads and sends chat messages. A message it sends is posted as MessageCreatedEvent, then as
 * MessageUpdatedEvent once the backend answered or the send failed.
 */
class MessageManager(private val context: Context) {

    /** The callback gets a PagingResponse: up to [limit] messages older than [lastItemId], oldest first. */
    fun loadMessages(userId: String, lastItemId: String?, limit: Int, callback: ResultCallback) {
        Backend.async(callback) {
            // A null cursor is sent as an empty before= value.
            Backend.request<PagingResponse>(context, "GET", "messages?userId=$userId&before=${lastItemId ?: ""}&limit=$limit", null, PagingResponse::class.java)
        }
    }

    fun sendShopItem(myUser: User, partner: User, item: ShopItem, text: String, callback: ResultCallback) {
        // A fresh random id makes each shop send a separate message, and the item's type, image
        // and price travel with it.
        val message = ChatMessage().apply {
            id = UUID.randomUUID().toString()
            senderId = myUser.id
            foreignUserId = partner.id
            type = item.type
            this.text = text
            image = item.image
            price = item.price
            timestamp = System.currentTimeMillis()
        }
        sendMessage(message, callback)
    }

    /** The callback gets a SendMessageResponse; a message the coins did not cover comes back with coinsToLow. */
    fun sendMessage(message: ChatMessage, callback: ResultCallback?) {
        // Reset on every call, so a retried message leaves the failed state before it is posted
        // again.
        message.sending = true
        message.failed = false
        // Posted synchronously on the caller's thread before the request starts.
        EventBus.getDefault().post(MessageCreatedEvent(message))
        Backend.async(object : ResultCallback() {
            override fun onResult(data: Any?) {
                val response = data as SendMessageResponse
                // The backend's copy is posted here, not the local object that was sent.
                EventBus.getDefault().post(MessageUpdatedEvent(response.sentMessage))
                callback?.onResult(response)
            }

            override fun onErrorCodes(codes: List<Int>) {
                markFailed(message)
                callback?.onErrorCodes(codes)
            }

            override fun onException(ex: Exception) {
                markFailed(message)
                callback?.onException(ex)
            }
        }) {
            val response: SendMessageResponse = Backend.request(context, "POST", "messages/send", message, SendMessageResponse::class.java)
            // Runs on the worker thread. storeUser queues its user event to the main thread before
            // the result is queued, so subscribers get the user change first.
            AccountApi(context).storeUser(response.myUser)
            response
        }
    }

    /**
     * Resends the same object with the same id. With no callback, only the events report the
     * outcome.
     */
    fun retry(message: ChatMessage) = sendMessage(message, null)

    /**
     * Changes the local message object itself, so subscribers holding it see not-sending and
     * failed.
     */
    private fun markFailed(message: ChatMessage) {
        message.sending = false
        message.failed = true
        EventBus.getDefault().post(MessageUpdatedEvent(message))
    }
}
