package util

/** Date formats: the short one the form shows and the one the backend stores. */
enum class DatePattern(val pattern: String) {
    FRONTEND_DATE_SHORT("dd.MM.yyyy"),
    BACKEND_DATE("yyyy-MM-dd")
}
