/*
 * The relation one user holds to another, stored on User and RelationItem.
 */
package com.alvira.datingapp.storage.model.enums

enum class RelationState {
    NONE, LIKE, DISLIKE, VISIT, BLOCK, SEND_FAVORITE, MATCH
}
