package com.alvira.datingapp.network.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alvira.datingapp.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * JSON over HTTP to the backend whose base URL is the backend_url string. Requests run on a worker
 * thread; results reach the ResultCallback on the main thread.
 */
internal object Backend {
    val gson = Gson()
    private val worker = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    class ErrorCodesException(val codes: List<Int>) : IOException("backend error $codes")

    fun session(context: Context): String? =
        context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("session", null)

    fun url(context: Context, path: String): String = context.getString(R.string.backend_url) + path.trimStart('/')

    /** Sends the request and parses the answer as [type]; throws ErrorCodesException on a backend error. */
    fun <T> request(context: Context, method: String, path: String, body: Any?, type: Type, raw: ByteArray? = null): T {
        val connection = URL(url(context, path)).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10000
            connection.readTimeout = 20000
            session(context)?.let { connection.setRequestProperty("Session", it) }
            val payload = raw ?: body?.let { gson.toJson(it).toByteArray() }
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", if (raw != null) "application/octet-stream" else "application/json")
                connection.outputStream.use { it.write(payload) }
            }
            val ok = connection.responseCode in 200..299
            val text = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            if (!ok) {
                val errors = runCatching { gson.fromJson(text, JsonObject::class.java).getAsJsonArray("errors").map { it.asInt } }
                throw ErrorCodesException(errors.getOrNull() ?: listOf(connection.responseCode))
            }
            return gson.fromJson(text, type)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Runs [work] on a worker thread and hands its value to callback.onResult on the main thread,
     * backend error codes to onErrorCodes and other failures to onException.
     */
    fun <T> async(callback: ResultCallback?, work: () -> T) {
        worker.execute {
            try {
                val result = work()
                main.post { callback?.onResult(result) }
            } catch (e: ErrorCodesException) {
                main.post { callback?.onErrorCodes(e.codes) }
            } catch (e: Exception) {
                main.post { callback?.onException(e) }
            }
        }
    }
}
