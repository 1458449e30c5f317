/*
 * Inflates the chat screen's layout and looks up each of its views once in the constructor,
 * exposing them as typed properties. Because the lookups run at construction, a view declared
 * non-null but missing from the layout makes inflate fail with a NullPointerException instead of
 * failing later in the screen.
 */
package com.alvira.datingapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.alvira.datingapp.R
import com.alvira.datingapp.widgets.NetworkImage

/** View binding of res/layout/activity_chat.xml. */
class ActivityChatBinding private constructor(val root: View) {
    val actChatToolbar: Toolbar = root.findViewById(R.id.actChatToolbar)
    val actChatHeader: View = root.findViewById(R.id.actChatHeader)
    val actChatImage: NetworkImage = root.findViewById(R.id.actChatImage)
    val actChatName: TextView = root.findViewById(R.id.actChatName)
    val actChatOnlineIcon: ImageView = root.findViewById(R.id.actChatOnlineIcon)
    val actChatOnlineText: TextView = root.findViewById(R.id.actChatOnlineText)
    val actChatCoinIcon: ImageView = root.findViewById(R.id.actChatCoinIcon)
    /**
     * Typed nullable, like the buy-coins and load-more views, so a layout without these views
     * binds them to null instead of failing.
     */
    val actChatCoins: TextView? = root.findViewById(R.id.actChatCoins)
    val actChatBuyCoins: View? = root.findViewById(R.id.actChatBuyCoins)
    val actChatLoadMore: View? = root.findViewById(R.id.actChatLoadMore)
    val actChatList: RecyclerView = root.findViewById(R.id.actChatList)
    val actChatPopup: View = root.findViewById(R.id.actChatPopup)
    val actChatKiss: View = root.findViewById(R.id.actChatKiss)
    val actChatGift: View = root.findViewById(R.id.actChatGift)
    val actChatGif: View = root.findViewById(R.id.actChatGif)
    val actChatClearItem: View = root.findViewById(R.id.actChatClearItem)
    val actChatItemImage: NetworkImage = root.findViewById(R.id.actChatItemImage)
    val actChatGifLabel: View = root.findViewById(R.id.actChatGifLabel)
    val actChatInput: EditText = root.findViewById(R.id.actChatInput)
    val actChatSend: View = root.findViewById(R.id.actChatSend)
    val actChatSendButton: View = root.findViewById(R.id.actChatSendButton)

    companion object {
        // Inflated without a parent and not attached, so the caller must attach root itself.
        fun inflate(inflater: LayoutInflater) = ActivityChatBinding(inflater.inflate(R.layout.activity_chat, null, false))
    }
}
