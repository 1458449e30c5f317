/*
 * Holds the logic shared by the profile screens, while subclasses supply the views through
 * showUser, updateRelation and showCoins. onPostCreate shows the user already kept in
 * ProfileViewModel or, on first creation, the one parsed from the "user" extra. It then reloads
 * that user from the backend and shows the result again. The user lives only in the view model, so
 * the user property throws if it is read before onPostCreate sets it. Coin purchases and image
 * picks come back through onActivityResult, keyed by REQUEST_COINS and REQUEST_IMAGE.
 */
package com.alvira.datingapp.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.alvira.datingapp.R
import com.alvira.datingapp.Settings
import com.alvira.datingapp.listeners.GifPicker
import com.alvira.datingapp.listeners.ShopItemListener
import com.alvira.datingapp.network.api.AccountApi
import com.alvira.datingapp.network.api.MessageManager
import com.alvira.datingapp.network.api.RelationManager
import com.alvira.datingapp.network.api.ResultCallback
import com.alvira.datingapp.network.response.model.SendMessageResponse
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.util.Dialogs
import com.alvira.datingapp.util.UserActions
import com.google.gson.Gson

/**
 * A user's profile, the own one or another's. The subclass lays it out; this class loads the user
 * (intent extra "user" as Gson JSON, then fresh from the backend) and does the profile's actions.
 */
abstract class BaseProfileActivity : BasicActivity(), ShopItemListener {

    companion object {
        const val REQUEST_COINS = 1
        const val REQUEST_IMAGE = 2

        /** Opens the profile layout that the settings name. */
        fun start(context: Context, settings: Settings, user: User) {
            // Any profileLayout other than 2 opens ProfileActivity3; for example, both 1 and 3 do.
            val screen = if (settings.profileLayout == 2) ProfileActivity2::class.java else ProfileActivity3::class.java
            context.startActivity(Intent(context, screen).putExtra("user", Gson().toJson(user)))
        }
    }

    private val viewModel by lazy { ViewModelProvider(this).get(ProfileViewModel::class.java) }
    /**
     * True when the shown user is the signed-in one. It picks which reload call runs and whether
     * onUserChanged updates the screen.
     */
    private var me = false
    /**
     * Remembers the slot between selectImage and the picker result, because the result intent does
     * not carry it.
     */
    private var imageSlot = 0

    protected val user: User
        get() = viewModel.user.value!!

    abstract fun showUser(me: Boolean, user: User, onLayout: Boolean)

    abstract fun updateRelation(relation: RelationState)

    abstract fun showCoins(coins: Int)

    open fun onLayoutReady() {}

    fun getProfileViewModel() = viewModel

    fun getViewConfig(): Settings = settings

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // After a configuration change the view model still holds the user, so the extra is parsed
        // only on first creation.
        val shown = viewModel.user.value ?: ChatActivity.parseUser(intent.getStringExtra("user")!!)
        me = shown.id == AccountApi(this).currentUser()?.id
        // onLayout is true only for this first show; the backend reload passes false.
        show(shown, true)
        val content = findViewById<View>(android.R.id.content)
        // The listener removes itself on the first layout pass, so onLayoutReady runs once per
        // creation.
        content.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                content.viewTreeObserver.removeOnGlobalLayoutListener(this)
                onLayoutReady()
            }
        })
        val reload = object : ResultCallback() {
            override fun onSuccess(data: Any?) = show(data as User, false)
        }
        // The own profile reloads through fetchCurrentUser and another user's through fetchUser by
        // id; either result replaces the shown user.
        if (me) AccountApi(this).fetchCurrentUser(reload) else AccountApi(this).fetchUser(shown.id, reload)
    }

    private fun show(user: User, onLayout: Boolean) {
        viewModel.setUser(user)
        showUser(me, user, onLayout)
    }

    override fun onUserChanged(user: User) {
        // Only the own profile follows changes to the signed-in user, which BasicActivity delivers
        // from EventBus.
        if (me) show(user, false)
    }

    /** Sets the toolbar as action bar; it turns opaque as the header scrolls away. */
    protected fun setupToolbar(toolbar: Toolbar, scroll: View, header: View) {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setBackgroundColor(getColor(R.color.primary))
        toolbar.background.alpha = 0
        scroll.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            toolbar.background.alpha = if (header.height > 0) minOf(255, 255 * scrollY / header.height) else 255
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    protected fun like() {
        RelationManager(this).setRelation(RelationState.LIKE, user, object : ResultCallback() {
            override fun onSuccess(data: Any?) {
                // The state returned by the manager is stored on the shown user and passed to the
                // subclass, instead of assuming LIKE.
                user.relation = data as RelationState
                updateRelation(user.relation)
            }

            override fun onFailure() = Dialogs.showGeneralError(this@BaseProfileActivity)
        })
    }

    protected fun openChat() = ChatActivity.startChat(this, user)

    protected fun openCoinShop() = startActivityForResult(PurchaseActivity.createIntent(this), REQUEST_COINS)

    protected fun sendGift() = Dialogs.showGiftPicker(this, this)

    protected fun sendGif() = GifPicker(this).pick(this)

    protected fun reportUser() = UserActions.report(this, user)

    /** Opens the system image picker; the picked image is uploaded into this slot. */
    fun selectImage(index: Int) {
        imageSlot = index
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE)
    }

    /** Sends the gift or gif picked for this user; too few coins opens the coin shop. */
    override fun onShopItemSelected(item: ShopItem) {
        // Without a signed-in user, nothing is sent.
        val myUser = AccountApi(this).currentUser() ?: return
        MessageManager(this).sendShopItem(myUser, user, item, "", object : ResultCallback() {
            override fun onSuccess(data: Any?) {
                // When coinsToLow is set on the sent message, the coin shop opens instead of the
                // confirmation toast.
                if ((data as SendMessageResponse).sentMessage.coinsToLow) openCoinShop()
                else Toast.makeText(this@BaseProfileActivity, R.string.item_sent, Toast.LENGTH_SHORT).show()
            }

            override fun onFailure() = Dialogs.showGeneralError(this@BaseProfileActivity)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or empty results of either request are ignored.
        if (resultCode != Activity.RESULT_OK || data == null) return
        if (requestCode == REQUEST_COINS) {
            // A missing "coins" extra shows 0.
            showCoins(data.getIntExtra("coins", 0))
        } else if (requestCode == REQUEST_IMAGE) {
            // Reads the whole picked file into memory; a null uri or stream drops the upload.
            val image = data.data?.let { uri -> contentResolver.openInputStream(uri)?.use { it.readBytes() } } ?: return
            // The stored user comes back through onUserChanged and is shown again.
            AccountApi(this).uploadImage(imageSlot, image, object : ResultCallback() {
                override fun onFailure() =
                    Toast.makeText(this@BaseProfileActivity, R.string.upload_failed, Toast.LENGTH_SHORT).show()
            })
        }
    }
}
