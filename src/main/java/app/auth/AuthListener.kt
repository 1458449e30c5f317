package app.auth

import com.alvira.datingapp.storage.model.User

/** Told when LoginRegisterFragment has a signed-in, registered or updated user. */
interface AuthListener {
    fun onUserReady(user: User)
}
