/*
 * An event carrying a message just created locally, posted before its send request.
 */
package com.alvira.datingapp.events

import com.alvira.datingapp.storage.model.ChatMessage

class MessageCreatedEvent(val message: ChatMessage)
