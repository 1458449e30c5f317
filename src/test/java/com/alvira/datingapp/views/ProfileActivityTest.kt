/*
 * Tests the tabbed profile screen ProfileActivity2 and the grid profile screen ProfileActivity3,
 * both for another user and for the signed-in user's own profile. Each test registers its own
 * accounts through auth/register and signs one in with signIn. It then launches a screen with a
 * user JSON in the "user" extra. The screens reload that user from the server, so tests wait for
 * fields the intent lacked, such as the city. Results from the shop and the image picker are
 * delivered through Robolectric's receiveResult.
 */
package com.alvira.datingapp.views

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alvira.datingapp.R
import com.alvira.datingapp.Settings
import com.alvira.datingapp.TestBackend
import com.alvira.datingapp.widgets.NetworkImage
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.time.Period
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Full years since the birthday every account below registers with. This keeps the expected
     * "name, age" text right on whatever day the tests run.
     */
    private val age = Period.between(LocalDate.of(1990, 1, 15), LocalDate.now()).years

    /** A new account born 1990-01-15; the answer holds "session" and "user". */
    private fun register(name: String): JsonObject = TestBackend.call("POST", "auth/register", mapOf(
        "email" to "$name-${UUID.randomUUID()}@test.de", "newPassword" to "secret1", "username" to name,
        "gender" to "FEMALE", "birthday" to "1990-01-15"))

    private fun signIn(account: JsonObject) {
        // Mode 0 is Context.MODE_PRIVATE. commit writes the session before the screen starts and
        // reads it.
        app.getSharedPreferences("account", 0).edit().putString("session", account["session"].asString)
            .putString("user", account["user"].toString()).commit()
    }

    /**
     * An explicit intent for `screen` that carries the user as a JSON string in the "user" extra.
     */
    private fun intentFor(screen: Class<out Activity>, user: JsonObject) =
        Intent(app, screen).putExtra("user", user.toString())

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun visibility(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility

    /**
     * The resource id Robolectric recorded when the ImageView's drawable was created. Tests
     * compare it to tell which icon is shown.
     */
    private fun drawableRes(activity: Activity, id: Int) =
        shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun tabbedProfileShowsOtherUserAndMatchesWhenTheLikeIsReturned() {
        val me = register("ida")
        val other = register("lena")
        val otherUser = other["user"].asJsonObject
        // The intent's user lacks the city; the reload from the server brings it.
        val withoutCity = otherUser.deepCopy().apply { remove("city") }
        signIn(me)
        // The other account likes this one before the screen opens, so tapping like on the screen
        // must return a match.
        TestBackend.call("POST", "relations", mapOf("userId" to me["user"].asJsonObject["id"].asString, "state" to "LIKE"),
            other["session"].asString)

        val activity = Robolectric.buildActivity(ProfileActivity2::class.java, intentFor(ProfileActivity2::class.java, withoutCity)).setup().get()
        TestBackend.waitFor { text(activity, R.id.actProf2Location) == "Berlin" }
        assertEquals("lena, $age", text(activity, R.id.actProf2NameAge))
        assertEquals(R.drawable.ic_status_online, drawableRes(activity, R.id.actProf2OnlineState))
        // For another user the coin block is hidden and the screen has exactly the About and
        // Images tabs.
        assertEquals(View.GONE, visibility(activity, R.id.actProf2Coins))
        val tabs = activity.findViewById<TabLayout>(R.id.actProf2Tabs)
        assertEquals(listOf("About", "Images"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val like = activity.findViewById<TextView>(R.id.actProf2Like)
        assertFalse(like.isSelected)
        assertEquals(activity.getString(R.string.like), like.text.toString())

        // The like turns into a match asynchronously, so the test waits for the match text and
        // then checks that the button is selected.
        like.performClick()
        TestBackend.waitFor { like.text.toString() == activity.getString(R.string.match) }
        assertTrue(like.isSelected)

        // The chat button starts ChatActivity with the user extra, which must parse back to the
        // same user id.
        activity.findViewById<View>(R.id.actProf2Chat).performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(otherUser["id"].asString, ChatActivity.parseUser(chat.getStringExtra("user")!!).id)
    }

    @Test
    fun ownTabbedProfileShowsCoinsAndTakesTheShopsBalance() {
        val me = register("mia")
        signIn(me)
        val activity = Robolectric.buildActivity(ProfileActivity2::class.java,
            intentFor(ProfileActivity2::class.java, me["user"].asJsonObject)).setup().get()
        // On one's own profile the coins show the starting 100. Like and chat are INVISIBLE, which
        // keeps their space, while the online state is GONE.
        assertEquals(View.VISIBLE, visibility(activity, R.id.actProf2Coins))
        assertEquals("100", text(activity, R.id.actProf2CoinCount))
        assertEquals(View.INVISIBLE, visibility(activity, R.id.actProf2Like))
        assertEquals(View.INVISIBLE, visibility(activity, R.id.actProf2Chat))
        assertEquals(View.GONE, visibility(activity, R.id.actProf2OnlineState))

        // The coin block opens the shop. Its result's "coins" extra, 150 here, becomes the shown
        // count.
        activity.findViewById<View>(R.id.actProf2Coins).performClick()
        val shop = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PurchaseActivity::class.java.name, shop.intent.component!!.className)
        shadowOf(activity).receiveResult(shop.intent, Activity.RESULT_OK, Intent().putExtra("coins", 150))
        assertEquals("150", text(activity, R.id.actProf2CoinCount))
    }

    @Test
    fun gridProfileOpensFromSettingsAndMatchesWhenTheLikeIsReturned() {
        val me = register("nina")
        val other = register("olga")
        signIn(me)
        TestBackend.call("POST", "relations", mapOf("userId" to me["user"].asJsonObject["id"].asString, "state" to "LIKE"),
            other["session"].asString)

        // A plain host activity lets the test inspect which screen BaseProfileActivity.start
        // opens; with these Settings that is ProfileActivity3.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // apply removes the city from the user object held inside `other` itself, not from a copy.
        BaseProfileActivity.start(host, Settings(host), ChatActivity.parseUser(other["user"].asJsonObject.apply { remove("city") }.toString()))
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(ProfileActivity3::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(ProfileActivity3::class.java, intent).setup().get()
        TestBackend.waitFor { text(activity, R.id.actProf3Location) == "Berlin" }
        assertEquals("olga, $age", text(activity, R.id.actProf3NameAge))
        assertEquals(R.drawable.ic_status_online, drawableRes(activity, R.id.actProf3OnlineState))
        assertEquals(View.GONE, visibility(activity, R.id.actProf3Coins))
        // The other user has no extra images, so the first sub-image slot is hidden.
        assertEquals(View.GONE, visibility(activity, R.id.actProf3SubImage1))
        assertEquals(R.drawable.ic_like, drawableRes(activity, R.id.actProf3Like))

        // The returned like switches the like icon to the match icon once the server replies.
        activity.findViewById<View>(R.id.actProf3Like).performClick()
        TestBackend.waitFor { drawableRes(activity, R.id.actProf3Like) == R.drawable.ic_like_match }
    }

    @Test
    fun gridProfileHidesActionsForThorAndCamUsers() {
        signIn(register("pia"))
        // A known user: the reload from the server drops the thor flag, the hidden actions stay hidden.
        val thor = register("quinn")["user"].asJsonObject.apply { addProperty("thor", true) }
        val thorScreen = Robolectric.buildActivity(ProfileActivity3::class.java, intentFor(ProfileActivity3::class.java, thor)).setup().get()
        // Waits until the reloaded user has replaced the intent's user, shown by thor now being
        // false. Gift, GIF and report must still be hidden, and chat visible.
        TestBackend.waitFor { !thorScreen.getProfileViewModel().user.value!!.thor }
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE),
            listOf(R.id.actProf3Gift, R.id.actProf3Gif, R.id.actProf3Report, R.id.actProf3Chat).map { visibility(thorScreen, it) })

        // A user the server does not know: the reload fails and the intent's user stays shown.
        val cam = JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString()); addProperty("username", "cara"); addProperty("gender", "FEMALE")
            addProperty("birthday", "1990-01-15"); addProperty("city", "Hamburg"); addProperty("distance", "12")
            addProperty("isOnline", false); addProperty("cam", true)
        }
        val camScreen = Robolectric.buildActivity(ProfileActivity3::class.java, intentFor(ProfileActivity3::class.java, cam)).setup().get()
        // Tapping like on this user opens a dialog, and the test waits until it is showing.
        camScreen.findViewById<View>(R.id.actProf3Like).performClick()
        TestBackend.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("cara, $age", text(camScreen, R.id.actProf3NameAge))
        // The location joins city and distance as "Hamburg, 12 km". isOnline false gives the
        // offline icon. For this user only report stays visible.
        assertEquals("Hamburg, 12 km", text(camScreen, R.id.actProf3Location))
        assertEquals(R.drawable.ic_status_offline, drawableRes(camScreen, R.id.actProf3OnlineState))
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.GONE),
            listOf(R.id.actProf3Gift, R.id.actProf3Gif, R.id.actProf3Report, R.id.actProf3Chat).map { visibility(camScreen, it) })
    }

    @Test
    fun ownGridProfileUploadsThePickedImageIntoItsSlot() {
        val me = register("rita")
        signIn(me)
        val activity = Robolectric.buildActivity(ProfileActivity3::class.java,
            intentFor(ProfileActivity3::class.java, me["user"].asJsonObject)).setup().get()
        assertEquals(View.VISIBLE, visibility(activity, R.id.actProf3Coins))
        assertEquals("100", text(activity, R.id.actProf3CoinCount))
        // On one's own grid profile the action row is hidden and the empty first slot shows the
        // add-photo icon.
        assertEquals(View.GONE, visibility(activity, R.id.actProf3Actions))
        val slot = activity.findViewById<NetworkImage>(R.id.actProf3SubImage1)
        assertEquals(R.drawable.ic_add_photo, shadowOf(slot.drawable).createdFromResId)

        // Tapping the slot starts an ACTION_GET_CONTENT picker. Three bytes are registered under a
        // content URI so the screen can read the picked file when the result arrives.
        slot.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val uri = Uri.parse("content://test.images/picked.png")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))

        // The slot's URL is set only after the upload succeeds. The server then lists exactly one
        // image.
        TestBackend.waitFor { slot.imageUrl != null }
        val images = TestBackend.call("GET", "user/me", session = me["session"].asString)["images"].asJsonArray
        assertEquals(1, images.size())
        // The slot URL is backend_url followed by the server path without its leading slash; for
        // example "/images/a.png" becomes backend_url + "images/a.png". The main image shows the
        // same URL.
        assertEquals(activity.getString(R.string.backend_url) + images[0].asString.trimStart('/'), slot.imageUrl)
        assertEquals(slot.imageUrl, activity.findViewById<NetworkImage>(R.id.actProf3Image).imageUrl)
    }

    @Test
    fun gridProfileSendsGiftAndGifToTheUserAndReportsIt() {
        val me = register("rita")
        val other = register("sara")
        signIn(me)
        val activity = Robolectric.buildActivity(ProfileActivity3::class.java,
            intentFor(ProfileActivity3::class.java, other["user"].asJsonObject)).setup().get()
        // Picking a gift from the list sends it straight from the profile and shows the item_sent
        // toast. The GIF sent next must follow it in the other user's chat.
        TestBackend.pickFromList(activity, R.id.actProf3Gift, 0)
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.item_sent) }
        TestBackend.pickFromList(activity, R.id.actProf3Gif, 0)
        val received = { TestBackend.call("GET", "messages?userId=${me["user"].asJsonObject["id"].asString}", null,
            other["session"].asString).getAsJsonArray("items").map { it.asJsonObject["type"].asString } }
        TestBackend.waitFor { received() == listOf("GIFT", "GIF") }

        // Reporting from the grid profile ends with the report_sent toast.
        activity.findViewById<View>(R.id.actProf3Report).performClick()
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.report_sent) }
    }
}
