package repository

/** A result that always arrives: [value] stands in when the work failed. */
abstract class ResultCallback<T>(val value: T) {
    abstract fun onResult(value: T)
}
