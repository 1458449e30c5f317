package com.alvira.datingapp

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import backend.BackendServer
import com.google.gson.Gson
import com.google.gson.JsonObject
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** The backend stand-in from stubs/, started once on the port that backend_url names. */
object TestBackend {
    private val baseUrl: String by lazy {
        RuntimeEnvironment.getApplication().getString(R.string.backend_url)
    }

    val server: BackendServer by lazy { BackendServer.start(URL(baseUrl).port) }

    /** Calls the backend directly, as another device would; returns the answer's JSON. */
    fun call(method: String, path: String, body: Any? = null, session: String? = null): JsonObject {
        server
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        session?.let { connection.setRequestProperty("Session", it) }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        }
        val stream = if (connection.responseCode < 300) connection.inputStream else connection.errorStream
        return Gson().fromJson(stream.bufferedReader().readText(), JsonObject::class.java)
    }

    /** Registers a user on the backend; returns the answer with "session" and "user". */
    fun register(email: String, username: String = "user" + email.hashCode().toUInt(), password: String = "secret1") =
        call("POST", "auth/register", mapOf("email" to email, "newPassword" to password, "username" to username,
            "gender" to "MALE", "birthday" to "1990-05-04"))

    /** Runs the main looper until the condition holds (backend answers arrive from worker threads). */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Clicks a view that opens a list dialog (once the backend answered) and picks the item at [index]. */
    fun pickFromList(activity: android.app.Activity, button: Int, index: Int) {
        val before = ShadowDialog.getLatestDialog()
        activity.findViewById<android.view.View>(button).performClick()
        waitFor { ShadowDialog.getLatestDialog().let { it !== before && it?.isShowing == true } }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, 0)
    }
}
