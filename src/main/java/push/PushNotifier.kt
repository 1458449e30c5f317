/*
 * Turns an incoming push data map into an in-app alert or a system notification. onMessageReceived
 * parses the map into a PushMessage, records a receive event, then picks a path. In the
 * background, or for ticker messages, it calls handleMessage at once. In the foreground, a user
 * update only refreshes the account, and other types sync the signed-in user before handling.
 * handleMessage skips the current user's own messages, shows the in-app alert and, in the
 * background, posts a system notification through showNotification and postNotification.
 */
package push

import analytics.Analytics
import analytics.EventParam
import analytics.EventType
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.alvira.datingapp.DatingApplication
import com.alvira.datingapp.R
import com.bumptech.glide.Glide
import intents.PushIntentFactory
import permissions.AppPermission
import permissions.Permissions
import com.alvira.datingapp.network.api.AccountApi
import repository.InAppNotifier
import repository.ResultCallback
import repository.UserSyncer

class PushNotifier(private val context: Context) {
  fun onMessageReceived(data: Map<String, String>) {
    val message = PushMessage(data)
    // A message whose type is null is dropped with no tracking.
    message.type?.let { type ->
      Analytics.tracker.track(
        context,
        EventType.RECEIVE_PUSH,
        EventParam("type", type.backendKey),
        EventParam("pushTrackingId", message.trackingId),
        EventParam("pushGroupTrackingId", message.groupTrackingId)
      )
      if (!DatingApplication.appState.isForeground || type == PushMessageType.TICKER) {
        handleMessage(message)
      } else {
        if (type == PushMessageType.USER_UPDATE) {
          // In the foreground, a user update only refreshes the account and shows nothing.
          AccountApi(context).refreshUser()
        } else if (AccountApi(context).currentUser() != null) {
          // Sync the user state first, then show the message
          UserSyncer(context).sync(
            object : ResultCallback<Boolean>(true) {
              override fun onResult(value: Boolean) {
                // Runs after the sync whatever Boolean the callback receives.
                handleMessage(message)
              }
            }
          )
        }
      }
    }
  }

  private fun showNotification(message: PushMessage) {
    var image: Bitmap? = null
    // Image loading is best effort: any failure is logged and the notification is posted without a
    // large icon.
    if (!TextUtils.isEmpty(message.imageUrl)) {
      try {
        image = Glide.with(context)
          .asBitmap()
          .load(message.imageUrl!!)
          .submit(100, 100)
          .get()
      } catch (e: Exception) {
        Log.e("FirebaseMessage", "Glide error: $e")
      }

    }
    val intent = PushIntentFactory.create(context, message)
    postNotification(
      message.channelId,
      message.title,
      message.body,
      image,
      intent,
      message.notificationId
    )
  }

  private fun handleMessage(message: PushMessage) {
    val type = message.type
    // A MESSAGE passes only when its sender id is non-empty and differs from the signed-in user.
    // Every other type always passes.
    if (type != PushMessageType.MESSAGE || isOtherUserMessage(message.senderId)) {
      InAppNotifier(context).show(message, DatingApplication.appState.isForeground)
      // The foreground flag is read again here, so a system notification is posted only while the
      // app is in the background.
      if (!DatingApplication.appState.isForeground) {
        showNotification(message)
      }
    }
  }

  private fun ensureChannel(
    manager: NotificationManager,
    channelId: String,
    channelName: String
  ) {
    val channel = manager.getNotificationChannel(channelId)
    // An existing channel is left as it is, so the importance and vibration set below take effect
    // only when the channel is first created.
    if (channel == null) {
      val channelToCreate = NotificationChannel(
        channelId, channelName,
        NotificationManager.IMPORTANCE_HIGH
      )
      channelToCreate.enableVibration(true)
      channelToCreate.vibrationPattern = longArrayOf(400, 400)
      manager.createNotificationChannel(channelToCreate)
    }
  }

  /**
   * Returns false for a null or empty sender, or when no user is signed in.
   */
  private fun isOtherUserMessage(senderId: String?): Boolean {
    if (!TextUtils.isEmpty(senderId)) {
      val user = AccountApi(context).currentUser()
      return user != null && user.id != senderId
    }
    return false
  }

  private fun postNotification(
    channelId: String,
    title: String?,
    body: String?,
    image: Bitmap?,
    intent: PendingIntent?,
    notificationId: Int
  ) {
    val manager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // An empty title falls back to the app name, which then serves as both the channel name and
    // the content title.
    val channelName = if (TextUtils.isEmpty(title)) context.getString(R.string.app_name) else
        title!!
    // Notification channels exist only from API 26, so older versions skip creating one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ensureChannel(manager, channelId, channelName)
    }
    val notification = NotificationCompat.Builder(context, channelId)
      .setContentTitle(channelName)
      .setSmallIcon(R.drawable.ic_notification)
      .setLargeIcon(image)
      .setContentText(body)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setAutoCancel(true)
      .setColor(ContextCompat.getColor(context, R.color.accent))
      .setContentIntent(intent)
      .setTicker(title)
      .setVibrate(longArrayOf(400, 400))
      .build()
    // The notification is built either way but posted only when permission is granted. Reusing a
    // notificationId replaces the earlier notification.
    if (Permissions.checker.hasPermission(context, AppPermission.NOTIFICATIONS)) {
      manager.notify(notificationId, notification)
    }
  }


}
