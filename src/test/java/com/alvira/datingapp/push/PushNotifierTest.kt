/*
 * Hands data maps to PushNotifier.onMessageReceived as the push service would, then checks what
 * follows: posted notifications, toasts, Analytics log lines, a refreshed user or a synced chat.
 * Background tests sign in offline with a random id and open no screen. Foreground tests register
 * two users on TestBackend and open ChatActivity. That makes the app count as foreground until
 * closeChat tears the screen down after each test.
 */
package com.alvira.datingapp.push

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.alvira.datingapp.DatingApplication
import com.alvira.datingapp.R
import com.alvira.datingapp.TestBackend
import com.alvira.datingapp.adapters.MessageAdapter
import com.alvira.datingapp.network.api.AccountApi
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.views.ChatActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import push.PushNotifier
import java.util.UUID

/** Pushes handed to PushNotifier.onMessageReceived as the push service would. */
@RunWith(RobolectricTestRunner::class)
class PushNotifierTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var chat: ActivityController<ChatActivity>? = null

    @After
    fun closeChat() {
        // The started-activity count decides foreground, so the screen is stopped again.
        chat?.pause()?.stop()?.destroy()
    }

    /**
     * Every push carries the same tracking ids, the "chat" channel and notificationId "7".
     * senderId is left out of the map entirely when null, because listOfNotNull drops it.
     */
    private fun push(type: String, senderId: String? = null, title: String = "Anna", body: String = "Hi there") =
        PushNotifier(app).onMessageReceived(listOfNotNull(
            "type" to type, "trackingId" to "track-1", "groupTrackingId" to "group-1", "channelId" to "chat",
            "title" to title, "body" to body, "notificationId" to "7", senderId?.let { "senderId" to it }
        ).toMap())

    private fun signIn(session: String, user: String) {
        app.getSharedPreferences("account", 0).edit().putString("session", session).putString("user", user).commit()
    }

    private fun signInOffline(): String {
        val id = UUID.randomUUID().toString()
        // The session "none" and a user JSON holding only the id give a signed-in state without
        // any backend account.
        signIn("none", Gson().toJson(User().apply { this.id = id }))
        return id
    }

    private fun register(): JsonObject = TestBackend.register("push-${UUID.randomUUID()}@test.de")

    private fun JsonObject.id() = this["user"].asJsonObject["id"].asString

    private fun send(from: JsonObject, to: JsonObject, text: String) {
        // The message is sent with from's session to to's id, as the partner's device would send
        // it.
        TestBackend.call("POST", "messages/send", mapOf("id" to UUID.randomUUID().toString(), "foreignUserId" to to.id(),
            "type" to "MESSAGE", "text" to text), from["session"].asString)
    }

    private fun chatItems(): List<String?> {
        val list = chat!!.get().findViewById<RecyclerView>(R.id.actChatList)
        // The list is empty until the chat has set its adapter.
        return (list.adapter as MessageAdapter?)?.items?.map { it.text } ?: emptyList()
    }

    /** Signs in as a new user and opens the chat with a new partner who already sent "first". */
    private fun openChat(): Pair<JsonObject, JsonObject> {
        val me = register()
        val partner = register()
        // It is sent before the chat opens, so the initial load must show exactly this message.
        send(partner, me, "first")
        signIn(me["session"].asString, me["user"].toString())
        val partnerUser = Gson().fromJson(partner["user"], User::class.java)
        chat = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.createIntent(app, partnerUser)).setup()
        TestBackend.waitFor { chatItems() == listOf("first") }
        // The open chat is what makes appState report foreground.
        assertTrue(DatingApplication.appState.isForeground)
        return me to partner
    }

    @Test
    fun backgroundMessageFromAnotherUserIsNotifiedOnItsChannelAndTracked() {
        signInOffline()
        // AppPermission.NOTIFICATIONS requires POST_NOTIFICATIONS from API 33 on, so the test
        // grants it explicitly.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertFalse(DatingApplication.appState.isForeground)

        push("message", senderId = "someone-else")

        // single() fails on zero notifications as well as on several.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("chat", notification.channelId)
        assertEquals("Anna", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Hi there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Anna", manager.getNotificationChannel("chat").name)
        // The notificationId "7" from the map becomes the notification's id.
        assertNotNull(shadowOf(manager).getNotification(7))
        assertNull(ShadowToast.getLatestToast())
        // The one Analytics line holds the push type and both tracking ids.
        assertEquals(listOf("receive_push type=message pushTrackingId=track-1 pushGroupTrackingId=group-1"),
            ShadowLog.getLogsForTag("Analytics").map { it.msg })
    }

    @Test
    fun backgroundMessageFromOneselfOrWithoutSenderOrPermissionPostsNothing() {
        val myId = signInOffline()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // A push from the signed-in user's own id and one without any senderId both post nothing.
        push("message", senderId = myId)
        push("message")
        assertEquals(0, shadowOf(manager).allNotifications.size)

        // With the permission denied, even a push from another sender posts nothing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("message", senderId = "someone-else")
        assertEquals(0, shadowOf(manager).allNotifications.size)
        // Every push was still tracked.
        assertEquals(3, ShadowLog.getLogsForTag("Analytics").size)
    }

    @Test
    fun foregroundUserUpdateRefreshesTheUserAndTickerIsShownAtOnce() {
        val (me, _) = openChat()
        // The city changes only on the server, so it can reach the stored user only through the
        // refresh that the push starts.
        TestBackend.call("POST", "user/update", mapOf("city" to "Hamburg"), me["session"].asString)

        push("user_update")
        TestBackend.waitFor { AccountApi(app).currentUser()?.city == "Hamburg" }
        // A user_update push shows no ticker.
        assertNull(ShadowToast.getLatestToast())

        push("ticker", title = "News", body = "Double coins today")
        // A ticker is shown at once as title and body joined with ": ", and no system notification
        // appears while in the foreground.
        assertEquals("News: Double coins today", ShadowToast.getTextOfLatestToast())
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun foregroundMessageIsShownAfterTheSyncBroughtItIntoTheOpenChat() {
        val (me, partner) = openChat()
        send(partner, me, "second")

        push("message", senderId = partner.id())
        // Right after the push no toast exists yet; it appears only after the sync has run.
        assertNull(ShadowToast.getLatestToast())
        TestBackend.waitFor { ShadowToast.getLatestToast() != null }

        // The synced message has reached the open chat as well.
        assertEquals(listOf("first", "second"), chatItems())
        assertEquals("Anna: Hi there", ShadowToast.getTextOfLatestToast())
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }
}
