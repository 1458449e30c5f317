/*
 * Sends a user report through Backend.async. The lambda POSTs to "report" with the user's id and
 * the reason "user", and the callback shows a toast on success or the general error dialog on
 * failure.
 */
package com.alvira.datingapp.util

import android.content.Context
import android.widget.Toast
import com.alvira.datingapp.R
import com.alvira.datingapp.network.api.Backend
import com.alvira.datingapp.network.api.ResultCallback
import com.alvira.datingapp.storage.model.User
import com.google.gson.JsonObject

object UserActions {

    /** Reports the user to the backend and confirms with a toast. */
    fun report(context: Context, user: User) {
        Backend.async(object : ResultCallback() {
            override fun onSuccess(data: Any?) = Toast.makeText(context, R.string.report_sent, Toast.LENGTH_SHORT).show()

            override fun onFailure() = Dialogs.showGeneralError(context)
        }) {
            Backend.request<JsonObject>(context, "POST", "report", mapOf("userId" to user.id, "reason" to "user"), JsonObject::class.java)
        }
    }
}
