/*
 * Holds the login or registration body that Gson sends. The context and mode fields are transient,
 * so Gson leaves them out and serializes only the credential and profile fields.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.storage.model.enums.Gender
import connect.AuthMode

/** The body of a login or registration request. */
class ConnectReq(@Transient private val context: Context, @Transient val mode: AuthMode) {
    var email: String? = null
    var password: String? = null
    var newPassword: String? = null
    var username: String? = null
    var gender: Gender? = null
    var birthday: String? = null

    fun setCredentials(email: String?, password: String?) {
        this.email = email
        this.password = password
    }

    /**
     * Registration fills newPassword rather than password, so a request filled by both overloads
     * carries both.
     */
    fun setCredentials(email: String?, newPassword: String?, username: String?, gender: Gender?, birthday: String?) {
        this.email = email
        this.newPassword = newPassword
        this.username = username
        this.gender = gender
        this.birthday = birthday
    }
}
