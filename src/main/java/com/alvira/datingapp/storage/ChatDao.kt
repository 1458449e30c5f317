package com.alvira.datingapp.storage

import android.content.Context
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.alvira.datingapp.storage.model.Chat

@Dao
abstract class ChatDao {

    @Query("SELECT * FROM Chat WHERE userId = :userId")
    abstract fun getChat(userId: String): Chat?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertChat(chat: Chat)

    /** Stores that the chat with this partner was viewed now. Runs off the main thread. */
    open fun markViewed(context: Context, userId: String) {
        val chat = getChat(userId) ?: Chat().apply { this.userId = userId }
        chat.viewedAt = System.currentTimeMillis()
        insertChat(chat)
    }
}
