package com.alvira.datingapp.network.api

import android.content.Context
import com.alvira.datingapp.storage.AppDatabase
import com.alvira.datingapp.storage.model.RelationItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState

/** Sets a relation on another user: stored in the local database and sent to the backend. */
class RelationManager(private val context: Context) {

    private class Answer {
        var state: RelationState = RelationState.NONE
    }

    /** The callback gets the RelationState the backend answered (MATCH when a like was returned). */
    fun setRelation(state: RelationState, user: User, callback: ResultCallback? = null) {
        Backend.async(callback) {
            store(state, user)
            val answer: Answer = Backend.request(context, "POST", "relations", mapOf("userId" to user.id, "state" to state), Answer::class.java)
            if (answer.state != state) store(answer.state, user)
            answer.state
        }
    }

    private fun store(state: RelationState, user: User) {
        val database = AppDatabase.getInstance(context)
        database.userDao().insertUser(user)
        database.relationItemDao().upsertRelation(RelationItem().apply {
            timestamp = System.currentTimeMillis()
            foreignUserId = user.id
            this.state = state
            this.user = user
        })
    }
}
