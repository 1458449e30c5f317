package push

/** A push's data map; type is null when missing or unknown. */
class PushMessage(data: Map<String, String>) {
    val type: PushMessageType? = PushMessageType.fromKey(data["type"])
    val trackingId: String? = data["trackingId"]
    val groupTrackingId: String? = data["groupTrackingId"]
    val imageUrl: String? = data["imageUrl"]
    val channelId: String = data["channelId"] ?: "default"
    val title: String? = data["title"]
    val body: String? = data["body"]
    val notificationId: Int = data["notificationId"]?.toIntOrNull() ?: 0
    val senderId: String? = data["senderId"]
}
