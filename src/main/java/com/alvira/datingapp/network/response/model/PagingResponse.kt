/*
 * Gson target for one page of messages: the items plus the allLoaded flag, which keep their
 * defaults when absent.
 */
package com.alvira.datingapp.network.response.model

import com.alvira.datingapp.storage.model.ChatMessage

class PagingResponse {
    var items: List<ChatMessage> = emptyList()
    var allLoaded: Boolean = false
}
