package com.alvira.datingapp.storage.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.alvira.datingapp.storage.model.enums.Gender
import com.alvira.datingapp.storage.model.enums.RelationState

/**
 * The app's user. Only the 15 profile columns are stored; e-mail, passwords and coins stay out of the
 * tables. Gson maps the same fields to and from the backend.
 */
@Entity(tableName = "User")
class User {
    @PrimaryKey
    var id: String = ""
    var username: String? = null
    @Ignore
    var email: String? = null
    @Ignore
    var password: String? = null
    @Ignore
    var newPassword: String? = null
    var gender: Gender = Gender.FEMALE
    var birthday: String? = null
    var country: String? = null
    var city: String? = null
    var distance: String? = null
    var images: List<String> = emptyList()
    var isOnline: Boolean = false
    @Ignore
    var coinsCount: Int = 0
    var relation: RelationState = RelationState.NONE
    var favorite: RelationState = RelationState.NONE
    var support: Boolean = false
    var booster: Boolean = false
    var thor: Boolean = false
    var cam: Boolean = false
}
