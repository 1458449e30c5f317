package push

/** Push types by the key the backend sends as "type". */
enum class PushMessageType(val backendKey: String) {
    TICKER("ticker"),
    USER_UPDATE("user_update"),
    MESSAGE("message");

    companion object {
        fun fromKey(key: String?): PushMessageType? = values().firstOrNull { it.backendKey == key }
    }
}
