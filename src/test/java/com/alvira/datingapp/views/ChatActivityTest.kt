/*
 * Tests the chat screen under Robolectric against the test backend, checking both what the screen
 * shows and what the server stores. Before each test, two fresh accounts are registered and the
 * app is signed in as the first, so tests open a chat with the second. Some helpers call the
 * backend directly to seed and check data without going through the screen: send, receivedBy and
 * coins. Loads and sends finish asynchronously, so tests poll with TestBackend.waitFor and the
 * view helper instead of asserting at once. Every activity opened with open is kept in controllers
 * so the @After method can tear it down, and the billing test flag is reset there as well.
 */
package com.alvira.datingapp.views

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import billing.BillingClient
import com.alvira.datingapp.R
import com.alvira.datingapp.TestBackend
import com.alvira.datingapp.adapters.MessageAdapter
import com.alvira.datingapp.events.MessageReceivedEvent
import com.alvira.datingapp.storage.AppDatabase
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Collects each controller that open creates, so closeScreens can destroy every chat screen a
     * test opened.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    /**
     * Account answers from TestBackend.register; each holds a "session" token and a "user" object,
     * and the helpers below read both.
     */
    private lateinit var me: JsonObject
    private lateinit var partner: JsonObject

    /**
     * Registers two new accounts with random e-mail addresses, so no two tests or runs share a
     * conversation or a coin balance. It then stores the first account's session and user JSON in
     * the "account" preferences. It uses commit rather than apply so the values are written before
     * any activity starts and reads them.
     */
    @Before
    fun signInWithPartner() {
        me = TestBackend.register("${UUID.randomUUID()}@chat.test")
        partner = TestBackend.register("${UUID.randomUUID()}@chat.test")
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
            .putString("session", me["session"].asString).putString("user", me["user"].toString()).commit()
    }

    /**
     * Resets the paid-purchase switch that tooFewCoinsOpensPurchaseAndResendsOnceAfterPaidPurchase
     * turns on, so it cannot carry into the next test. It then takes every opened chat through
     * pause, stop and destroy.
     */
    @After
    fun closeScreens() {
        BillingClient.setPaidForTest(false)
        controllers.forEach { it.pause().stop().destroy() }
    }

    private fun id(account: JsonObject) = account["user"].asJsonObject["id"].asString

    /**
     * Opens the chat with the partner through ChatActivity.createIntent. setup runs the activity
     * through create, start and resume. The helper returns only once the message list has an
     * adapter, because messages() casts that adapter and would fail before then.
     */
    private fun open(): ChatActivity {
        val partnerUser = Gson().fromJson(partner["user"], User::class.java)
        val controller = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.createIntent(app, partnerUser)).setup()
        controllers += controller
        val chat = controller.get()
        TestBackend.waitFor { chat.findViewById<RecyclerView>(R.id.actChatList).adapter != null }
        return chat
    }

    /**
     * The rows the chat currently holds, read from the MessageAdapter behind the list rather than
     * from laid-out views.
     */
    private fun messages(chat: Activity) = (chat.findViewById<RecyclerView>(R.id.actChatList).adapter as MessageAdapter).items

    /** Idles until the view is laid out (list rows need frames) and the condition holds. */
    private fun <T : View> view(activity: Activity, id: Int, condition: (T) -> Boolean = { true }): T {
        // Each poll advances the main looper by 20 ms so that posted UI work and layout run. found
        // is non-null whenever the condition held, because the let gives null for a missing view,
        // which is why the double-bang on return holds once waitFor stops.
        var found: T? = null
        TestBackend.waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            found = activity.findViewById(id)
            found?.let(condition) == true
        }
        return found!!
    }

    /**
     * Sends as `from` straight to the backend, giving each call a new random message id so each
     * one is stored as a separate message. type defaults to a plain text message.
     */
    private fun send(from: JsonObject, to: JsonObject, text: String, type: String = "MESSAGE") =
        TestBackend.call("POST", "messages/send", mapOf("id" to UUID.randomUUID().toString(),
            "foreignUserId" to id(to), "type" to type, "text" to text), from["session"].asString)

    /**
     * Reads up to 100 messages of the chat as `account` sees them; the other side is chosen by
     * identity, so passing partner reads the chat with me. It keeps the messages whose text equals
     * `text`, and a JSON null text never matches.
     */
    private fun receivedBy(account: JsonObject, text: String) =
        TestBackend.call("GET", "messages?userId=${id(if (account === me) partner else me)}&limit=100", null, account["session"].asString)
            .getAsJsonArray("items").map { it.asJsonObject }.filter { it["text"]?.takeIf { t -> !t.isJsonNull }?.asString == text }

    /**
     * The signed-in account's coin balance as the server holds it, independent of the coin label
     * on screen.
     */
    private fun coins() = TestBackend.call("GET", "user/me", null, me["session"].asString)["coinsCount"].asInt

    private fun type(chat: Activity, text: String) {
        // Setting the input text makes the screen hide the kiss button. Waiting for that ensures
        // the send clicked next goes out as this text rather than as a kiss.
        chat.findViewById<TextView>(R.id.actChatInput).text = text
        view<View>(chat, R.id.actChatKiss) { it.visibility == View.GONE } // MESSAGE selected
    }

    private fun <T> offMain(block: () -> T): T {
        // Runs block on a new thread and joins it, keeping the database reads below off the test's
        // main thread. A null result is passed on as it is, which the nullable getChat lookup
        // relies on.
        var result: T? = null
        thread { result = block() }.join()
        return result as T
    }

    @Test
    fun historyShowsTwentyThenLoadsMoreAndHeaderOpensProfile() {
        repeat(25) { send(if (it % 2 == 0) me else partner, if (it % 2 == 0) partner else me, "m$it") }
        val chat = open()
        // With 25 messages stored, the first page holds the 20 newest: 25 − 20 = 5, so the oldest
        // one shown is m5.
        TestBackend.waitFor { messages(chat).size == 20 }
        assertEquals("m5", messages(chat).first().text)
        assertEquals(partner["user"].asJsonObject["username"].asString, chat.findViewById<TextView>(R.id.actChatName).text)

        // A page that fails to load leaves load more offered.
        val loadMore = view<View>(chat, R.id.actChatLoadMore) { it.visibility == View.VISIBLE }
        // Replacing the session with "expired" makes the next page request unauthorised. This lets
        // the test check that a failed page keeps the load-more button visible.
        val account = app.getSharedPreferences("account", Context.MODE_PRIVATE)
        account.edit().putString("session", "expired").commit()
        loadMore.performClick()
        // Waits a fixed second so the failing request can finish before the button's visibility is
        // checked.
        val end = System.currentTimeMillis() + 1000
        TestBackend.waitFor { System.currentTimeMillis() > end }
        assertEquals(View.VISIBLE, loadMore.visibility)
        // With the real session restored, the next click loads the 5 older messages. The list then
        // holds all 25 in order, m0 to m24, and the button hides because nothing older is left.
        account.edit().putString("session", me["session"].asString).commit()
        loadMore.performClick()
        TestBackend.waitFor { messages(chat).size == 25 }
        assertEquals((0 until 25).map { "m$it" }, messages(chat).map { it.text })
        view<View>(chat, R.id.actChatLoadMore) { it.visibility == View.GONE }

        // Tapping the header opens the partner's profile, which this app shows as
        // ProfileActivity3.
        chat.findViewById<View>(R.id.actChatHeader).performClick()
        assertEquals(ProfileActivity3::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
    }

    @Test
    fun textMessageReachesPartnerAndIsCharged() {
        val chat = open()
        type(chat, "hello there")
        chat.findViewById<View>(R.id.actChatSend).performClick()
        // The coin label drops from the starting 100 to 99, so a text message costs one coin.
        TestBackend.waitFor { chat.findViewById<TextView>(R.id.actChatCoins).text == "99" }
        assertEquals(1, receivedBy(partner, "hello there").size)
        assertEquals(99, coins())
        // After a successful send the input is emptied and the sent text appears as the only row.
        assertEquals("", chat.findViewById<TextView>(R.id.actChatInput).text.toString())
        assertEquals(listOf("hello there"), messages(chat).map { it.text })
    }

    @Test
    fun kissIsSentAsShopItemAndBackStepsDropItThenFinish() {
        val chat = open()
        // Tapping kiss selects it as the item to send, which shows the clear-item button.
        chat.findViewById<View>(R.id.actChatKiss).performClick()
        view<View>(chat, R.id.actChatClearItem) { it.visibility == View.VISIBLE }
        // The first back press only drops the selected item; the activity must not start finishing
        // yet.
        chat.onBackPressed()
        assertEquals(View.GONE, chat.findViewById<View>(R.id.actChatClearItem).visibility)
        assertFalse(chat.isFinishing)

        chat.findViewById<View>(R.id.actChatKiss).performClick()
        view<View>(chat, R.id.actChatClearItem) { it.visibility == View.VISIBLE }
        chat.findViewById<View>(R.id.actChatSend).performClick()
        // A kiss costs 5 coins: 100 − 5 = 95.
        TestBackend.waitFor { chat.findViewById<TextView>(R.id.actChatCoins).text == "95" }
        val kisses = TestBackend.call("GET", "messages?userId=${id(me)}", null, partner["session"].asString).getAsJsonArray("items")
        assertEquals("KISS", kisses.single().asJsonObject["type"].asString)

        // Coins bought afterwards resend nothing: the delivered kiss is not pending.
        chat.findViewById<View>(R.id.actChatBuyCoins).performClick()
        val buy = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(buy.intent, Activity.RESULT_OK, Intent().putExtra("coins", 195))
        assertFalse(messages(chat).single().sending)

        // With no item selected, back finishes the chat with RESULT_OK and the partner's id under
        // "userId".
        chat.onBackPressed()
        assertTrue(chat.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(chat).resultCode)
        assertEquals(id(partner), shadowOf(chat).resultIntent.getStringExtra("userId"))
    }

    @Test
    fun tooFewCoinsOpensPurchaseAndResendsOnceAfterPaidPurchase() {
        // Twenty kisses at 5 coins each use up the whole starting 100, so the balance is 0 and the
        // text below cannot be paid for.
        repeat(20) { send(me, partner, "", "KISS") }
        val chat = open()
        type(chat, "buy me")
        chat.findViewById<View>(R.id.actChatSend).performClick()
        // The unpaid send opens the purchase screen for a result asynchronously, so the test polls
        // for the started intent. Nothing may reach the partner yet.
        TestBackend.waitFor { shadowOf(chat).peekNextStartedActivityForResult() != null }
        val started = shadowOf(chat).nextStartedActivityForResult
        assertEquals(PurchaseActivity::class.java.name, started.intent.component!!.className)
        assertTrue(receivedBy(partner, "buy me").isEmpty())

        // Builds the purchase screen from the exact intent the chat started, so its result can be
        // handed back to the chat below.
        val purchase = Robolectric.buildActivity(PurchaseActivity::class.java, started.intent).setup().get()
        val firstPack = purchase.findViewById<LinearLayout>(R.id.purchasePacks).getChildAt(0)
        // With billing left unpaid, tapping the first pack only shows the unpaid toast and credits
        // nothing, so the balance stays 0.
        firstPack.performClick()
        assertEquals(purchase.getString(R.string.purchase_unpaid), ShadowToast.getTextOfLatestToast())
        assertEquals(0, coins())

        // Once paid, the same pack finishes the screen with 100 coins in its result intent.
        BillingClient.setPaidForTest(true)
        firstPack.performClick()
        TestBackend.waitFor { purchase.isFinishing }
        assertEquals(100, shadowOf(purchase).resultIntent.getIntExtra("coins", -1))
        // Handing the purchase result back to the chat makes it resend the pending text. It must
        // arrive exactly once and leave a row that is neither sending nor failed. The balance ends
        // at 0 + 100 − 1 = 99.
        shadowOf(chat).receiveResult(started.intent, shadowOf(purchase).resultCode, shadowOf(purchase).resultIntent)
        TestBackend.waitFor { receivedBy(partner, "buy me").isNotEmpty() }
        view<View>(chat, R.id.actChatList) { messages(chat).single { it.text == "buy me" }.let { !it.sending && !it.failed } }
        assertEquals(1, receivedBy(partner, "buy me").size)
        assertEquals(99, coins())
    }

    @Test
    fun incomingMessageShownOnlyForOpenPartnerAndChatMarkedViewed() {
        val chat = open()
        // Builds a message as the receiving device would see it: senderId and foreignUserId are
        // both the sender's id.
        fun incoming(from: String, text: String) = ChatMessage().apply {
            id = UUID.randomUUID().toString(); senderId = from; foreignUserId = from; this.text = text
            timestamp = System.currentTimeMillis()
        }
        // One event comes from the open chat's partner and one from a random user id. Only the
        // first may be added to this screen's list.
        EventBus.getDefault().post(MessageReceivedEvent(incoming(id(partner), "for this chat")))
        EventBus.getDefault().post(MessageReceivedEvent(incoming(UUID.randomUUID().toString(), "for another chat")))
        assertEquals(listOf("for this chat"), messages(chat).map { it.text })
        // Receiving the partner's message must mark the local chat as viewed. A chat row that is
        // missing, or one with no viewedAt, counts as 0 and keeps the test polling.
        TestBackend.waitFor { (offMain { AppDatabase.getInstance(app).chatDao().getChat(id(partner)) }?.viewedAt ?: 0) > 0 }
    }

    @Test
    fun blockIsStoredAndSentThenFailedMessageOffersRetry() {
        val chat = open()
        // Runs the block menu action and confirms it in the alert dialog. The test then waits
        // until the block is stored both in the local relation table and on the server.
        chat.findViewById<Toolbar>(R.id.actChatToolbar).menu.performIdentifierAction(R.id.action_block, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitFor { offMain { AppDatabase.getInstance(app).relationItemDao().getRelation(id(partner), RelationState.BLOCK) } != null }
        TestBackend.waitFor {
            TestBackend.call("GET", "users/get?id=${id(partner)}", null, me["session"].asString)["relation"].asString == "BLOCK"
        }

        // A message sent to a blocked user fails: its row offers retry, and the balance stays at
        // 100.
        type(chat, "still there?")
        chat.findViewById<View>(R.id.actChatSend).performClick()
        val retry = view<View>(chat, R.id.msgRetry) { it.visibility == View.VISIBLE }
        assertEquals(100, coins())

        // Clears the relation directly on the server with state NONE, so the retry tap can deliver
        // the message and the retry button disappears.
        TestBackend.call("POST", "relations", mapOf("userId" to id(partner), "state" to "NONE"), me["session"].asString)
        retry.performClick()
        TestBackend.waitFor { receivedBy(partner, "still there?").isNotEmpty() }
        view<View>(chat, R.id.msgRetry) { it.visibility == View.GONE }
    }

    @Test
    fun draftComesBackOnReopening() {
        // Opened without open() and destroyed by hand, so this first screen is not in controllers.
        // Destroying it is what saves the draft.
        val controller = Robolectric.buildActivity(ChatActivity::class.java,
            ChatActivity.createIntent(app, Gson().fromJson(partner["user"], User::class.java))).setup()
        TestBackend.waitFor { controller.get().findViewById<RecyclerView>(R.id.actChatList).adapter != null }
        type(controller.get(), "see you at")
        controller.pause().stop().destroy()

        // The reopened chat must restore the typed draft, and because text is present the kiss
        // button stays hidden.
        val chat = open()
        assertEquals("see you at", chat.findViewById<TextView>(R.id.actChatInput).text.toString())
        view<View>(chat, R.id.actChatKiss) { it.visibility == View.GONE }
    }

    @Test
    fun icebreakerSendsFirstMessageOnlyWhenOnline() {
        val chat = open()
        // The icebreaker send button exists on a chat with no messages; view waits until it is
        // there.
        val send = view<View>(chat, R.id.icebreakerSend)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Keeps the current network info so it can be restored after the offline step.
        val online = connectivity.activeNetworkInfo
        // With no active network, tapping send must show the no-connection dialog, add no row and
        // spend no coin.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        send.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.no_connection), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertTrue(messages(chat).isEmpty())
        assertEquals(100, coins())

        // Back online, the icebreaker text is sent once and costs one coin, 100 → 99.
        shadowOf(connectivity).setActiveNetworkInfo(online)
        send.performClick()
        TestBackend.waitFor { chat.findViewById<TextView>(R.id.actChatCoins).text == "99" }
        assertEquals(1, receivedBy(partner, chat.getString(R.string.icebreaker_text)).size)
    }

    @Test
    fun giftAndGifPickersSendTheChosenItemAndReportIsConfirmed() {
        val chat = open()
        // Chooses entry `index` from the picker opened by `button` and waits until that item is
        // selected, which shows the clear-item button.
        fun pick(button: Int, index: Int) {
            TestBackend.pickFromList(chat, button, index)
            view<View>(chat, R.id.actChatClearItem) { it.visibility == View.VISIBLE }
        }
        // The second gift costs 30 coins (100 → 70), and the first GIF then costs 10 (70 → 60).
        // The partner sees a GIFT followed by a GIF.
        pick(R.id.actChatGift, 1)
        chat.findViewById<View>(R.id.actChatSend).performClick()
        TestBackend.waitFor { coins() == 70 }
        pick(R.id.actChatGif, 0)
        chat.findViewById<View>(R.id.actChatSend).performClick()
        TestBackend.waitFor { coins() == 60 }
        val items = TestBackend.call("GET", "messages?userId=${id(me)}", null, partner["session"].asString).getAsJsonArray("items")
        assertEquals(listOf("GIFT", "GIF"), items.map { it.asJsonObject["type"].asString })

        // Clearing a selected gift brings the kiss button back.
        pick(R.id.actChatGift, 0)
        chat.findViewById<View>(R.id.actChatClearItem).performClick()
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.actChatKiss).visibility)

        // The report menu action ends with the report_sent toast, which is polled for because the
        // request is asynchronous.
        chat.findViewById<Toolbar>(R.id.actChatToolbar).menu.performIdentifierAction(R.id.action_report, 0)
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == chat.getString(R.string.report_sent) }
    }
}
