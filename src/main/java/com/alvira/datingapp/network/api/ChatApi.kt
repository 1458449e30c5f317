package com.alvira.datingapp.network.api

import android.content.Context
import com.alvira.datingapp.storage.model.Chat

class ChatApi(private val context: Context) {

    /** The callback gets the Chat with the partner, whose icebreaker flag says that no message was sent yet. */
    fun fetchIcebreaker(userId: String, callback: ResultCallback) {
        Backend.async(callback) {
            val chat: Chat = Backend.request(context, "GET", "chat/icebreaker?userId=$userId", null, Chat::class.java)
            chat.apply { this.userId = userId }
        }
    }
}
