package com.alvira.datingapp.storage.model

import com.alvira.datingapp.storage.model.enums.ShopItemType

/** A chat message; the id is made by the sender's app. foreignUserId is the other user of the chat. */
class ChatMessage {
    var id: String = ""
    var senderId: String? = null
    var foreignUserId: String? = null
    var type: ShopItemType = ShopItemType.MESSAGE
    var text: String? = null
    var image: String? = null
    var price: Int = 0
    var timestamp: Long = 0
    var coinsToLow: Boolean = false
    var sending: Boolean = false
    var failed: Boolean = false

    val incoming: Boolean
        get() = senderId != null && senderId == foreignUserId
}
