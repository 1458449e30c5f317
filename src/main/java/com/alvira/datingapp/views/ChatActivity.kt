/*
 * Shows a one-to-one conversation with a partner user who is passed as JSON in the launching
 * intent. The user can send text or priced shop items (kiss, gift, GIF), and the coin balance
 * stays on screen. Startup is an ordered asynchronous chain: onCreate fetches the current user,
 * then parses and binds the partner, then requests icebreaker data, whose callback calls setupChat
 * to build the adapter and load the first page. adapter and messageManager are therefore usable
 * only after setupChat. selectedItem decides which input controls show, and pendingMessage carries
 * an underfunded message across the purchase screen to onActivityResult.
 */
package com.alvira.datingapp.views

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvira.datingapp.R
import com.alvira.datingapp.adapters.MessageAdapter
import com.alvira.datingapp.databinding.ActivityChatBinding
import com.alvira.datingapp.events.MessageCreatedEvent
import com.alvira.datingapp.events.MessageReceivedEvent
import com.alvira.datingapp.events.MessageUpdatedEvent
import com.alvira.datingapp.listeners.GifPicker
import com.alvira.datingapp.listeners.ShopItemListener
import com.alvira.datingapp.network.api.AccountApi
import com.alvira.datingapp.network.api.ChatApi
import com.alvira.datingapp.network.api.MessageManager
import com.alvira.datingapp.network.api.RelationManager
import com.alvira.datingapp.network.api.ResultCallback
import com.alvira.datingapp.network.api.ShopApi
import com.alvira.datingapp.network.response.model.PagingResponse
import com.alvira.datingapp.network.response.model.SendMessageResponse
import com.alvira.datingapp.storage.AppDatabase
import com.alvira.datingapp.storage.DraftStore
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.alvira.datingapp.util.Connectivity
import com.alvira.datingapp.util.Dialogs
import com.alvira.datingapp.util.UserActions
import java.util.HashMap

/**
 * Besides being the context, the activity is passed as the second argument to
 * Dialogs.showGiftPicker and GifPicker.pick. A chosen item then flows through onShopItemSelected
 * into the same input state as the built-in types.
 */
class ChatActivity : BasicActivity(), ShopItemListener {

    companion object {

        /**
         * Parsing to a JsonObject first makes malformed or non-object text throw before Gson maps
         * it to User.
         */
        fun parseUser(json: String): User = Gson().fromJson(JsonParser().parse(json).asJsonObject, User::class.java)

        /**
         * onCreate reads the "user" and "random" keys back, so these keys must stay in sync with
         * it.
         */
        fun createIntent(context: Context, user: User, random: Boolean = false): Intent {
            return Intent(context, ChatActivity::class.java).apply {
                putExtra("user", Gson().toJson(user))
                putExtra("random", random)
            }
        }

        /**
         * Starts without expecting a result; a caller that wants the "userId" result set in
         * onBackPressed has to use createIntent with startActivityForResult.
         */
        fun startChat(context: Context, user: User, random: Boolean = false) {
            context.startActivity(createIntent(context, user, random))
        }

    }

    private lateinit var binding: ActivityChatBinding

    /**
     * Stays null until the current-user fetch succeeds and the "user" extra is parsed; most
     * handlers guard with let and do nothing while it is null.
     */
    protected var partner: User? = null
    /**
     * Replaced by each send response and by onUserChanged, so the coin label always follows the
     * latest server balance.
     */
    protected var myUser: User? = null

    /**
     * Assigned only in setupChat.
     */
    private lateinit var messageManager: MessageManager
    private lateinit var adapter: MessageAdapter

    /**
     * null means nothing is chosen; a MESSAGE item means plain text mode; any other type shows the
     * item image and the clear button instead of the text input.
     */
    private var selectedItem: ShopItem? = null
    /**
     * Holds the fetched list per type, but only its first entry is ever used; only non-empty lists
     * are stored, and GIF and GIFT never use it.
     */
    private val shopItemsCache = HashMap<ShopItemType, List<ShopItem>>()

    /**
     * A sent message the server flagged coinsToLow, kept until the purchase screen returns; it is
     * resent only if the returned balance covers its price.
     */
    private var pendingMessage: ChatMessage? = null

    /**
     * loaded turns true after the first page arrives; together with allLoaded, loading and
     * scrollOffset it decides whether the load-more button shows.
     */
    private var loaded = false
    private var allLoaded = false
    private var loading = false
    /**
     * Running sum of vertical scroll deltas since setup; for example, scrolling down 30 px and
     * then up 25 px leaves 5.
     */
    private var scrollOffset = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The title is cleared and hidden so that the toolbar shows only the custom header views.
        binding.actChatToolbar.title = null
        setSupportActionBar(binding.actChatToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        binding.actChatToolbar.setOnMenuItemClickListener { handleMenuItem(it) }

        // Exactly one of the two send controls is visible; both call sendShopItem.
        binding.actChatSendButton.visibility = if (settings.chatButtonIncluded()) View.VISIBLE else View.GONE
        binding.actChatSend.visibility = if (settings.chatButtonIncluded()) View.GONE else View.VISIBLE
        binding.actChatCoinIcon.setImageResource(settings.getCoinIcon())

        // Everything else in startup waits for this fetch, because the adapter needs myUser.
        AccountApi(this).fetchCurrentUser(object : ResultCallback() {
            override fun onSuccess(data: Any?) {
                handleUser(data as User)
            }

            private fun handleUser(data: User) {
                myUser = data
                binding.actChatCoins?.text = data.coinsCount.toString()

                // If the extra is missing, partner stays null and the partner views and viewed
                // flag are skipped.
                intent.extras?.getString("user")?.let {
                    partner = parseUser(it)
                    bindPartnerViews()
                    reportChatViewed()
                }

                // The icebreaker request runs even without a partner; IcebreakerCallback calls
                // setupChat on success and on failure alike.
                val random = intent.extras?.getBoolean("random") ?: false
                val userId = partner?.id ?: ""
                ChatApi(this@ChatActivity).fetchIcebreaker(userId, IcebreakerCallback(this@ChatActivity, random))
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.chat, menu)
        return true
    }

    /**
     * Sends toolbar up through onBackPressed so that the popup, item and result handling is the
     * same as for the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Gift picker results enter the same selection path as kisses and GIFs.
     */
    override fun onShopItemSelected(item: ShopItem) {
        updateInputVisibility(item)
    }

    override fun onUserChanged(user: User) {
        myUser = user
        binding.actChatCoins?.text = user.coinsCount.toString()
    }

    /**
     * Saves the typed text per partner id; bindPartnerViews restores it on the next open.
     */
    override fun onPause() {
        super.onPause()
        partner?.let { DraftStore.get(this).setDraft(it.id, binding.actChatInput.text.toString()) }
    }

    /**
     * Back first closes the popup, then drops a selected kiss, gift or GIF; only with no item or a
     * text message does it finish with RESULT_OK and the partner's "userId".
     */
    override fun onBackPressed() {
        if (binding.actChatPopup.visibility == View.VISIBLE) {
            binding.actChatPopup.visibility = View.GONE
        } else if (selectedItem == null || selectedItem!!.type == ShopItemType.MESSAGE) {
            val intent = Intent()
            partner?.let { intent.putExtra("userId", it.id) }
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            // If text is still typed, updateInputVisibility turns this back into message mode
            // rather than clearing it.
            updateInputVisibility(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // REQUEST_COINS is the purchase screen started from setupChat and from both send paths.
        if (requestCode == BaseProfileActivity.REQUEST_COINS && resultCode == Activity.RESULT_OK && data != null) {
            partner?.let {
                // Falls back to it.coinsCount when the "coins" extra is absent.
                val coins = data.getIntExtra(
                    "coins",
                    it.coinsCount
                )
                binding.actChatCoins?.text = coins.toString()
                // The pending message is cleared before any resend, so a later result cannot send
                // it twice; with price 50 and 40 coins it is simply dropped.
                pendingMessage?.let { message ->
                    pendingMessage = null
                    if (coins >= message.price) {
                        sendMessage(message)
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Each of the three handlers ignores messages whose foreignUserId is not the current partner's
     * id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageCreatedEvent) {
        partner?.let {
            if (it.id == event.message.foreignUserId) {
                adapter.updateMessage(event.message)
            }
        }
    }

    /**
     * A newly received message is appended, shown and marked viewed at once, since the user is
     * looking at it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageReceivedEvent) {
        partner?.let {
            if (it.id == event.message.foreignUserId) {
                adapter.addMessage(event.message)
                scrollToBottom()
                reportChatViewed()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageUpdatedEvent) {
        partner?.let {
            if (it.id == event.message.foreignUserId) {
                adapter.replaceMessage(event.message)
            }
        }
    }

    /**
     * Returns true with no action while partner is null, so the click is consumed; unknown ids
     * return false for default handling.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        val user = partner ?: return true
        return when (item.itemId) {
            R.id.action_block -> {
                // The confirm dialog is skipped when the activity is finishing, so no dialog is
                // shown on a closing window.
                if (!isFinishing) {
                    Dialogs.showBlockConfirm(this, DialogInterface.OnClickListener { _, _ ->
                        RelationManager(this@ChatActivity).setRelation(RelationState.BLOCK, user)
                    })
                }
                true
            }
            R.id.action_report -> {
                UserActions.report(this, user)
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Called by IcebreakerCallback once the icebreaker request ends; it needs myUser and partner
     * to be set already.
     */
    internal fun setupChat(icebreaker: Boolean, random: Boolean) {
        messageManager = MessageManager(this)

        binding.actChatList.layoutManager = LinearLayoutManager(this)
        binding.actChatList.setHasFixedSize(false)
        // With no item animator, in-place updates from the message events redraw without
        // animation.
        binding.actChatList.itemAnimator = null
        adapter = MessageAdapter(
            this,
            myUser!!,
            icebreaker,
            random,
            partner!!,
            settings.chatShowProfileImage(),
            object : MessageAdapter.Listener {
                // onRetry goes to messageManager directly, while onSend goes through sendMessage's
                // connectivity check and coin handling.
                override fun onRetry(message: ChatMessage) {
                    messageManager.retry(message)
                }

                override fun onSend(message: ChatMessage) {
                    sendMessage(message)
                }

            })
        binding.actChatList.adapter = adapter
        // Each scroll updates scrollOffset and rechecks whether load-more should show.
        binding.actChatList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                scrollOffset += dy
                updateLoadButtonState()
            }
        })

        // The nullable binding views exist only in some layout variants, hence the safe calls.
        binding.actChatLoadMore?.setOnClickListener { loadMessages() }
        binding.actChatHeader.setOnClickListener { partner?.let { BaseProfileActivity.start(this, settings, it) } }
        binding.actChatBuyCoins?.setOnClickListener {
            ActivityCompat.startActivityForResult(this, PurchaseActivity.createIntent(this), BaseProfileActivity.REQUEST_COINS, null)
        }
        binding.actChatSendButton.setOnClickListener { sendShopItem() }
        binding.actChatSend.setOnClickListener { sendShopItem() }
        binding.actChatKiss.setOnClickListener { selectShopItemType(ShopItemType.KISS) }
        binding.actChatGift.setOnClickListener { selectShopItemType(ShopItemType.GIFT) }
        binding.actChatGif.setOnClickListener { selectShopItemType(ShopItemType.GIF) }
        binding.actChatClearItem.setOnClickListener { updateInputVisibility(null) }

        if (!settings.giftActive()) {
            binding.actChatGift.visibility = View.GONE
        }
        // The GIF button also stays hidden when the literal key string is empty.
        if (!settings.gifActive() || TextUtils.isEmpty("YOUR_GIF_API_KEY")) {
            binding.actChatGif.visibility = View.GONE
        }

        // Typing non-blank text with nothing selected enters message mode; clearing to blank
        // (whitespace counts) while in message mode resets the selection.
        binding.actChatInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    if (!s.isBlank() && selectedItem == null) {
                        selectShopItemType(ShopItemType.MESSAGE)
                    } else if (s.isBlank() && selectedItem?.type == ShopItemType.MESSAGE) {
                        updateInputVisibility(null)
                    }
                }
            }
        })
        // Deleting on an empty input drops a selected non-message item
        binding.actChatInput.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DEL && binding.actChatInput.text.isEmpty()) {
                selectedItem?.let {
                    if (it.type != ShopItemType.MESSAGE) {
                        updateInputVisibility(null)
                    }
                }
            }

            // Returning false lets the key still reach the EditText.
            false
        }

        // Loads the first page; later pages come from the load-more button.
        loadMessages()
    }


    /**
     * Pages of 20 are requested with adapter.lastItemId as the cursor.
     */
    private fun loadMessages() {
        partner?.let {
            messageManager.loadMessages(
                it.id,
                adapter.lastItemId,
                20,
                object : ResultCallback() {
                    override fun onFailure() {
                        loading = false
                        updateLoadButtonState()
                    }

                    override fun onSuccess(data: Any?) {
                        handlePage(data as PagingResponse)
                    }

                    private fun handlePage(data: PagingResponse) {
                        // Measured before setItems changes the count; only the first page scrolls
                        // to the bottom, so older pages do not make the list jump.
                        val isFirstPage = adapter.items.size <= 0
                        adapter.setItems(data.items)
                        if (isFirstPage) {
                            scrollToBottom()
                        }
                        allLoaded = data.allLoaded
                        loading = false
                        loaded = true
                        updateLoadButtonState()
                    }
                })
        }
    }

    /**
     * When offline, only a no-connection dialog is shown (not while finishing); when online, the
     * response replaces the message already in the adapter.
     */
    private fun sendMessage(message: ChatMessage) {
        if (Connectivity.isOnline(this)) {
            messageManager.sendMessage(message, object : ResultCallback() {
                override fun onResult(data: Any?) {
                    handleSent(data as SendMessageResponse)
                }

                private fun handleSent(data: SendMessageResponse) {
                    myUser = data.myUser
                    binding.actChatCoins?.text = myUser!!.coinsCount.toString()

                    adapter.replaceMessage(data.sentMessage)
                    // An underfunded message goes into pendingMessage and opens the purchase
                    // screen; onActivityResult decides whether to resend it.
                    if (data.sentMessage.coinsToLow) {
                        pendingMessage = data.sentMessage
                        ActivityCompat.startActivityForResult(
                            this@ChatActivity,
                            PurchaseActivity.createIntent(this@ChatActivity),
                            BaseProfileActivity.REQUEST_COINS,
                            null
                        )
                    }
                }
            })
        } else if (!isFinishing) {
            Dialogs.showNoConnection(this)
        }
    }

    /**
     * GIF and GIFT open pickers; the other types use the first cached item, or fetch the list once
     * and cache it. For example, the first MESSAGE selection fetches, and later ones reuse the
     * cache.
     */
    private fun selectShopItemType(type: ShopItemType) {
        if (type == ShopItemType.GIF) {
            GifPicker(this).pick(this)
        } else if (type == ShopItemType.GIFT) {
            Dialogs.showGiftPicker(this, this)
        } else if (shopItemsCache.containsKey(type)) {
            updateInputVisibility(shopItemsCache[type]!![0])
        } else {
            ShopApi(this).fetchItems(type, object : ResultCallback() {
                override fun onSuccess(data: Any?) {
                    handleShopItems(data as List<ShopItem>)
                }

                private fun handleShopItems(data: List<ShopItem>) {
                    // An empty list is not cached and leaves the selection unchanged.
                    if (data.isNotEmpty()) {
                        shopItemsCache[type] = data
                        updateInputVisibility(shopItemsCache[type]!![0])
                    }
                }
            })
        }
    }

    /**
     * Applies the input rules for a selection; selectedItem is assigned last, after all views
     * match it.
     */
    private fun updateInputVisibility(item: ShopItem?) {
        // Clearing while text is still typed falls back to message mode, so typed text is never
        // orphaned; the recursion ends once a MESSAGE item is found.
        if (item == null && binding.actChatInput.text.toString().isNotBlank()) {
            selectShopItemType(ShopItemType.MESSAGE)
            return
        }

        binding.actChatPopup.visibility = View.GONE
        // Kiss shows only with nothing selected and for partners that are neither support nor
        // thor; gift and GIF also show while their own type is selected.
        binding.actChatKiss.visibility =
            if (item == null && partner?.support != true && partner?.thor != true) View.VISIBLE else View.GONE
        binding.actChatGift.visibility = if (settings.giftActive() &&
            partner?.support != true &&
            (item == null || item.type == ShopItemType.GIFT)
            && partner?.thor != true
            && partner?.cam != true
        ) View.VISIBLE else View.GONE
        binding.actChatGif.visibility = if (settings.gifActive() &&
            partner?.support != true &&
            (item == null || item.type == ShopItemType.GIF)
            && partner?.thor != true
            && partner?.cam != true
        ) View.VISIBLE else View.GONE
        binding.actChatClearItem.visibility =
            if (item == null || item.type == ShopItemType.MESSAGE) View.GONE else View.VISIBLE
        // The text input hides for kiss, gift and GIF items, and always for cam partners.
        binding.actChatInput.visibility =
            if ((item == null || item.type == ShopItemType.MESSAGE) && partner?.cam != true) View.VISIBLE else View.GONE
        binding.actChatGifLabel.visibility =
            if (item == null || item.type != ShopItemType.GIF) View.GONE else View.VISIBLE
        if (item == null || item.type == ShopItemType.MESSAGE) {
            binding.actChatItemImage.visibility = View.GONE
        } else {
            binding.actChatItemImage.visibility = View.VISIBLE
            binding.actChatItemImage.setImageUrl(item.image)
        }

        selectedItem = item
    }

    /**
     * Needs myUser, partner and a selected item; without any of them the tap does nothing.
     */
    private fun sendShopItem() {
        myUser?.let { myUser ->
            partner?.let { partner ->
                selectedItem?.let { selectedItem ->
                    val text =
                        if (selectedItem.type == ShopItemType.MESSAGE) binding.actChatInput.text.toString() else ""
                    // setText("") fires the TextWatcher, which resets selectedItem, but the local
                    // selectedItem captured above still carries this send.
                    if (selectedItem.type == ShopItemType.MESSAGE) {
                        binding.actChatInput.setText("")
                    }

                    messageManager.sendShopItem(
                        myUser,
                        partner,
                        selectedItem,
                        text,
                        object : ResultCallback() {
                            override fun onSuccess(data: Any?) {
                                handleSent(data as SendMessageResponse)
                            }

                            private fun handleSent(data: SendMessageResponse) {
                                this@ChatActivity.myUser = data.myUser
                                binding.actChatCoins?.text = data.myUser.coinsCount.toString()

                                // Shop sends are new messages, so they are appended rather than
                                // replaced.
                                adapter.addMessage(data.sentMessage)
                                scrollToBottom()
                                updateInputVisibility(null)

                                // Same coin shortfall handling as sendMessage.
                                if (data.sentMessage.coinsToLow) {
                                    pendingMessage = data.sentMessage
                                    ActivityCompat.startActivityForResult(
                                        this@ChatActivity,
                                        PurchaseActivity.createIntent(this@ChatActivity),
                                        BaseProfileActivity.REQUEST_COINS,
                                        null
                                    )
                                }
                            }
                        })
                }
            }
        }
    }

    private fun updateLoadButtonState() {
        // Visible only when more pages exist, scrollOffset is at most 10, a page has loaded and no
        // request is running; for example, offset 8 with a first page loaded shows it.
        val state =
            if (!allLoaded && scrollOffset <= 10 && loaded && !loading) View.VISIBLE else View.GONE
        // Skips redundant sets, since this runs on every scroll event.
        if (binding.actChatLoadMore != null && state == binding.actChatLoadMore!!.visibility) {
            return
        }

        binding.actChatLoadMore?.visibility = state
    }

    /**
     * Each call starts a new thread for the database write.
     */
    private fun reportChatViewed() {
        partner?.let {
            // Marks the conversation as viewed off the main thread
            Thread { AppDatabase.getInstance(this).chatDao().markViewed(this, it.id) }.start()
        }
    }

    protected open fun bindPartnerViews() {
        partner?.let { partner ->
            binding.actChatImage.setUser(partner)
            binding.actChatName.text = partner.username
            binding.actChatOnlineIcon.setImageResource(if (partner.isOnline) R.drawable.ic_online else R.drawable.ic_offline)
            binding.actChatOnlineText.text =
                getString(if (partner.isOnline) R.string.online else R.string.offline)

            // A saved draft restores message mode; otherwise the default controls show.
            val draft = DraftStore.get(this).getDraft(partner.id)
            if (!TextUtils.isEmpty(draft)) {
                binding.actChatInput.setText(draft)
                selectShopItemType(ShopItemType.MESSAGE)
            } else {
                updateInputVisibility(null)
            }

            // Applies partner-specific hiding after the general pass; later updateInputVisibility
            // calls repeat these same partner checks.
            if (partner.thor || partner.cam) {
                binding.actChatGif.visibility = View.GONE
                binding.actChatGift.visibility = View.GONE
                if (partner.thor) {
                    binding.actChatKiss.visibility = View.GONE
                }
                if (partner.cam) {
                    binding.actChatInput.visibility = View.GONE
                }
            }
        }
    }

    fun scrollToBottom() {
        // Guards the empty list, where itemCount - 1 would be -1.
        if (adapter.itemCount > 0) {
            binding.actChatList.scrollToPosition(adapter.itemCount - 1)
        }
    }

}
