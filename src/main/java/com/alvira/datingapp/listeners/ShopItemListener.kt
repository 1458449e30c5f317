package com.alvira.datingapp.listeners

import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.User

interface ShopItemListener {
    fun onShopItemSelected(item: ShopItem)

    /** Called on open screens when the signed-in user changed (coins, profile). */
    fun onUserChanged(user: User) {}
}
