package com.alvira.datingapp.network.api

import android.content.Context
import com.alvira.datingapp.storage.model.ShopItem
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.ShopItemType
import com.google.gson.reflect.TypeToken

class ShopApi(private val context: Context) {

    /** The callback gets the List<ShopItem> of that type. */
    fun fetchItems(type: ShopItemType, callback: ResultCallback) {
        Backend.async(callback) {
            Backend.request<List<ShopItem>>(context, "GET", "shop/items?type=$type", null, object : TypeToken<List<ShopItem>>() {}.type)
        }
    }

    /** Credits bought coins after the billing service answered paid; the callback gets the updated user. */
    fun purchaseCoins(coins: Int, callback: ResultCallback) {
        Backend.async(callback) {
            AccountApi(context).storeUser(Backend.request(context, "POST", "purchase", mapOf("coins" to coins), User::class.java))
        }
    }
}
