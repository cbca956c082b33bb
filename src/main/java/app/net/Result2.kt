/*
 * Holds either data or an exception, plus an optional message and status.
 */
package app.net

open class Result2<T> {
    var message: String? = null
    var statusCode: Int? = null
    var data: T? = null
        private set
    var exception: Exception? = null
        private set

    constructor(data: T) {
        this.data = data
    }

    constructor(exception: Exception) {
        this.exception = exception
    }

    /**
     * Setting any statusCode, even 200, or a non-blank message makes this false.
     */
    open val isSuccess
        get() =
            exception == null && message.isNullOrBlank() && statusCode == null

}
