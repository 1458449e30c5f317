package com.alvira.datingapp.storage.model

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.alvira.datingapp.storage.model.enums.RelationState

/** A relation the signed-in user set on another user, with a copy of that user's columns. */
@Entity(tableName = "RelationItem")
class RelationItem {
    @PrimaryKey(autoGenerate = true)
    var ownId: Long = 0
    var timestamp: Long = 0
    var foreignUserId: String? = null
    var state: RelationState = RelationState.NONE
    @Embedded
    var user: User = User()
}
