package com.alvira.datingapp.storage.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A chat with one partner: the backend's icebreaker flag and when the chat was last viewed here. */
@Entity(tableName = "Chat")
class Chat {
    @PrimaryKey
    var userId: String = ""
    var icebreaker: Boolean = false
    var viewedAt: Long = 0
}
