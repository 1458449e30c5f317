/*
 * Finishes ChatActivity startup once the icebreaker request ends: success passes the chat's
 * icebreaker flag to setupChat, failure passes false, and random is forwarded unchanged.
 */
package com.alvira.datingapp.views

import com.alvira.datingapp.network.api.ResultCallback
import com.alvira.datingapp.storage.model.Chat

internal class IcebreakerCallback(private val activity: ChatActivity, private val random: Boolean) : ResultCallback() {

    override fun onFailure() {
        activity.setupChat(false, random)
    }

    override fun onResult(data: Any?) {
        handleChat(data as Chat)
    }

    private fun handleChat(data: Chat) {
        activity.setupChat(data.icebreaker, random)
    }

}
