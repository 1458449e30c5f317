package com.alvira.datingapp.network.response

/** Error numbers that the backend and InputValidator report. */
enum class ErrorCodes(val errorNumber: Int) {
    LOGIN_INVALID(100),
    IDENT_INVALID(101),
    PASSWORD_INVALID(102),
    EMAIL_INVALID(110),
    EMAIL_TAKEN(111),
    USERNAME_INVALID(120),
    BIRTHDAY_INVALID(130),
    SESSION_INVALID(200),
    ITEM_INVALID(300),
    NOT_FOUND(404)
}
