package com.alvira.datingapp.network.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alvira.datingapp.network.request.ConnectReq
import com.alvira.datingapp.storage.model.User
import org.greenrobot.eventbus.EventBus

/**
 * Sign-in, registration and the signed-in user. The session and the user are kept on the device;
 * a changed user is posted on EventBus, which BasicActivity hands to the open screens.
 */
class AccountApi(context: Context) {
    private val context = context.applicationContext
    private val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    private class Connected {
        var session: String? = null
        var user: User? = null
    }

    fun connect(request: ConnectReq, callback: ResultCallback) {
        Backend.async(callback) {
            val connected: Connected = Backend.request(context, "POST", request.mode.path, request, Connected::class.java)
            prefs.edit().putString("session", connected.session).apply()
            storeUser(connected.user!!)
        }
    }

    fun updateUser(user: User, callback: ResultCallback?) {
        Backend.async(callback) { storeUser(Backend.request(context, "POST", "user/update", user, User::class.java)) }
    }

    fun fetchCurrentUser(callback: ResultCallback?) {
        Backend.async(callback) { storeUser(Backend.request(context, "GET", "user/me", null, User::class.java)) }
    }

    /** The callback gets another user as the backend shows it to the signed-in one (relation filled). */
    fun fetchUser(userId: String, callback: ResultCallback) {
        Backend.async(callback) { Backend.request<User>(context, "GET", "users/get?id=$userId", null, User::class.java) }
    }

    fun refreshUser() = fetchCurrentUser(null)

    fun currentUser(): User? = prefs.getString("user", null)?.let { Backend.gson.fromJson(it, User::class.java) }

    /** Uploads an image into the signed-in user's image slot; the callback gets the updated user. */
    fun uploadImage(slot: Int, image: ByteArray, callback: ResultCallback?) {
        Backend.async(callback) {
            storeUser(Backend.request(context, "POST", "images/upload?slot=$slot", null, User::class.java, image))
        }
    }

    /** Keeps the user as the signed-in one and tells the open screens when it changed. */
    fun storeUser(user: User): User {
        val json = Backend.gson.toJson(user)
        if (json != prefs.getString("user", null)) {
            prefs.edit().putString("user", json).apply()
            // Posted from the main thread, so subscribers get it in order with the callbacks.
            Handler(Looper.getMainLooper()).post { EventBus.getDefault().post(user) }
        }
        return user
    }
}
