/*
 * Keeps unsent chat text in the private "drafts" SharedPreferences file, keyed by partner id;
 * setDraft writes through apply, and getDraft returns null when nothing is stored.
 */
package com.alvira.datingapp.storage

import android.content.Context
import android.content.SharedPreferences

/** Unsent chat text, kept per partner id. */
class DraftStore private constructor(private val prefs: SharedPreferences) {

    fun setDraft(userId: String, text: String) {
        prefs.edit().putString(userId, text).apply()
    }

    fun getDraft(userId: String): String? = prefs.getString(userId, null)

    companion object {
        fun get(context: Context) = DraftStore(context.getSharedPreferences("drafts", Context.MODE_PRIVATE))
    }
}
