/*
 * An event carrying a message's new state after the backend answered or the send failed.
 */
package com.alvira.datingapp.events

import com.alvira.datingapp.storage.model.ChatMessage

class MessageUpdatedEvent(val message: ChatMessage)
