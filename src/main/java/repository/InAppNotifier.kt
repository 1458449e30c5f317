package repository

import android.content.Context
import android.widget.Toast
import push.PushMessage

/** Shows a push as a ticker inside the app while it is in the foreground. */
class InAppNotifier(private val context: Context) {
    fun show(message: PushMessage, foreground: Boolean) {
        if (!foreground) return
        val text = listOfNotNull(message.title, message.body).joinToString(": ")
        if (text.isNotEmpty()) Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
