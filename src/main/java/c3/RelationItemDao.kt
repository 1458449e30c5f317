package c3

import com.alvira.datingapp.storage.model.RelationItem
import com.alvira.datingapp.storage.model.enums.DbResultState
import com.alvira.datingapp.storage.model.enums.RelationState

/** Access to the relations the signed-in user set; RelationItemDaoImpl runs the SQL. */
interface RelationItemDao {

    fun getRelationsByState(state: RelationState, limit: Int): List<RelationItem>

    fun getRelationsBeforeTimestamp(state: RelationState, limit: Int, timestamp: Long): List<RelationItem>

    fun getSwipedRelations(): List<RelationItem>

    fun getRelation(foreignUserId: String?, state: RelationState): RelationItem?

    fun insertRelation(item: RelationItem)

    fun updateRelation(item: RelationItem)

    fun deleteSwipedRelations()

    fun deleteByForeignUserId(foreignUserId: String?)

    fun deleteByForeignUserIdAndState(foreignUserId: String?, state: RelationState)

    /** Updates the row that holds this user and state, keeping its ownId, or inserts a new one. */
    fun upsertRelation(item: RelationItem): DbResultState {
        val existing = getRelation(item.foreignUserId, item.state)
        if (existing != null) {
            item.ownId = existing.ownId
            updateRelation(item)
            return DbResultState.UPDATED
        }
        insertRelation(item)
        return DbResultState.INSERTED
    }
}
