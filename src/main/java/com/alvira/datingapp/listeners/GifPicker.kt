package com.alvira.datingapp.listeners

import android.app.Activity
import com.alvira.datingapp.R
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.alvira.datingapp.util.Dialogs

/** Lets the user pick one of the backend's GIF items. */
class GifPicker(private val activity: Activity) {
    fun pick(listener: ShopItemListener) =
        Dialogs.showItemPicker(activity, ShopItemType.GIF, R.string.gif_picker_title, listener)
}
