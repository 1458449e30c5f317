package com.alvira.datingapp.storage.model.enums

/** What RelationItemDao.upsertRelation did. */
enum class DbResultState {
    INSERTED, UPDATED
}
