/*
 * Gson target for a send answer: the updated signed-in user and the sent message, each an empty
 * object when absent.
 */
package com.alvira.datingapp.network.response.model

import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.User

class SendMessageResponse {
    var myUser: User = User()
    var sentMessage: ChatMessage = ChatMessage()
}
