package intents

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.alvira.datingapp.views.StartActivity
import push.PushMessage

object PushIntentFactory {

    /** Opens the app at its start screen when the notification is tapped. */
    fun create(context: Context, message: PushMessage): PendingIntent {
        val intent = Intent(context, StartActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(context, message.notificationId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
