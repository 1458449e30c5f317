package connect

/** Whether a ConnectReq signs in or creates an account; path is the backend endpoint. */
enum class AuthMode(val path: String) {
    LOGIN("auth/login"),
    REGISTER("auth/register")
}
