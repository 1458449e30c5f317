/*
 * A shop entry that pickers list by price and pass to ShopItemListener.
 */
package com.alvira.datingapp.storage.model

import com.alvira.datingapp.storage.model.enums.ShopItemType

class ShopItem {
    var id: String = ""
    var type: ShopItemType = ShopItemType.MESSAGE
    var image: String? = null
    var price: Int = 0
}
