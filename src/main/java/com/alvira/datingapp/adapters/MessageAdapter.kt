/*
 * Keeps the chat's messages in one list keyed by message id, so a message that arrives again
 * (reloaded, updated or answered) replaces its row instead of duplicating it. While the chat is an
 * icebreaker and the list is empty, one prompt row is shown, and its button builds a first plain
 * message and hands it to the listener. Once any message is added, the ordinary rows take over.
 * Incoming messages can show the partner's image, shop-item messages show their item image, and an
 * outgoing failed message offers retry.
 */
package com.alvira.datingapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.ChatMessage
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.alvira.datingapp.widgets.NetworkImage
import java.util.UUID

/**
 * The chat's messages, oldest first, matched by id. While a new chat (icebreaker) has no messages, one
 * row offers a first message.
 */
class MessageAdapter(
    private val context: Context,
    private val myUser: User,
    private val icebreaker: Boolean,
    private val random: Boolean,
    private val partner: User,
    private val showProfileImage: Boolean,
    private val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun onRetry(message: ChatMessage)
        fun onSend(message: ChatMessage)
    }

    /**
     * Sorted by timestamp only in setItems. addMessage appends a new id at the end without
     * sorting.
     */
    val items = ArrayList<ChatMessage>()

    /** The id of the oldest message loaded: the paging cursor for older pages. */
    val lastItemId: String?
        get() = items.firstOrNull()?.id

    /**
     * Computed on each call, so the first added message switches the count and the view type from
     * the prompt to the messages.
     */
    private val showIcebreaker: Boolean
        get() = icebreaker && items.isEmpty()

    /** Adds a loaded page; messages already shown are replaced. */
    fun setItems(page: List<ChatMessage>) {
        // Replacing by id and then sorting merges an older page in front. For example, shown t=5,6
        // plus a page t=1,2,5 gives t=1,2,5,6, with the t=5 row replaced.
        page.forEach { put(it) }
        items.sortBy { it.timestamp }
        // The whole list is refreshed because sorting can move any row.
        notifyDataSetChanged()
    }

    fun addMessage(message: ChatMessage) {
        put(message)
        notifyDataSetChanged()
    }

    /** Shows the message's new state; a message not shown yet is added. */
    fun updateMessage(message: ChatMessage) = addMessage(message)

    /** Replaces the shown message with the same id; others are left out. */
    fun replaceMessage(message: ChatMessage) {
        // Unlike updateMessage, an id not in the list is ignored, and only the matching row is
        // redrawn.
        val index = items.indexOfFirst { it.id == message.id }
        if (index >= 0) {
            items[index] = message
            notifyItemChanged(index)
        }
    }

    private fun put(message: ChatMessage) {
        // Linear search by id, which keeps each id at most once among the messages added here.
        val index = items.indexOfFirst { it.id == message.id }
        if (index >= 0) items[index] = message else items.add(message)
    }

    override fun getItemCount() = if (showIcebreaker) 1 else items.size

    /**
     * Type 1 is the prompt row and 0 a message, and onCreateViewHolder picks the layout by it.
     */
    override fun getItemViewType(position: Int) = if (showIcebreaker) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 1) R.layout.item_icebreaker else R.layout.item_message
        return object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        if (showIcebreaker) {
            val text = context.getString(if (random) R.string.icebreaker_random_text else R.string.icebreaker_text)
            view.findViewById<TextView>(R.id.icebreakerText).text = text
            view.findViewById<Button>(R.id.icebreakerSend).setOnClickListener { listener.onSend(firstMessage(text)) }
            return
        }
        val message = items[position]
        val profileImage = view.findViewById<NetworkImage>(R.id.msgProfileImage)
        // Set on every bind because holders are reused, so a holder last bound to an incoming
        // message is hidden again for an outgoing one.
        profileImage.visibility = if (showProfileImage && message.incoming) View.VISIBLE else View.INVISIBLE
        if (profileImage.visibility == View.VISIBLE) profileImage.setUser(partner)
        view.findViewById<TextView>(R.id.msgText).text = message.text
        val itemImage = view.findViewById<NetworkImage>(R.id.msgItemImage)
        itemImage.visibility = if (message.type == ShopItemType.MESSAGE) View.GONE else View.VISIBLE
        if (message.type != ShopItemType.MESSAGE) itemImage.setImageUrl(message.image)
        val retry = view.findViewById<Button>(R.id.msgRetry)
        // Only outgoing messages marked failed show the retry button.
        retry.visibility = if (message.failed && !message.incoming) View.VISIBLE else View.GONE
        retry.setOnClickListener { listener.onRetry(message) }
        // Messages still sending are drawn at half opacity, and the value is reset for reused
        // holders.
        view.alpha = if (message.sending) 0.5f else 1f
    }

    /**
     * A plain message with a fresh random id and the current time, carrying the same text the
     * prompt showed.
     */
    private fun firstMessage(text: String) = ChatMessage().apply {
        id = UUID.randomUUID().toString()
        senderId = myUser.id
        foreignUserId = partner.id
        type = ShopItemType.MESSAGE
        this.text = text
        timestamp = System.currentTimeMillis()
    }
}
