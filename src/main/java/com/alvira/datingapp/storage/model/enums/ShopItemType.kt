/*
 * Kinds of chat message and shop item; MESSAGE is the default on both.
 */
package com.alvira.datingapp.storage.model.enums

enum class ShopItemType {
    MESSAGE, KISS, GIFT, GIF
}
