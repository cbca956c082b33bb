package result

/**
 * Outcome of an operation: either a success carrying its data (which may be null, e.g. for Unit
 * writes) or a failure carrying an [Error]. Success and error can be read as properties
 * (isSuccess, error) or through isSuccess() / getError().
 */
class OperationResult<out T> private constructor(
    @get:JvmName("isSuccessValue")
    val isSuccess: Boolean,
    /** The data of a success; null for a failure. */
    val data: T?,
    /** The error of a failure; null for a success. */
    @get:JvmName("errorValue")
    val error: Error?,
) {

    fun isSuccess(): Boolean = isSuccess

    fun getError(): Error? = error

    /** The same as [data]. */
    val value: T?
        get() = data

    /**
     * Why an operation failed: an optional numeric code, a message and the exception behind it.
     */
    open class Error @JvmOverloads constructor(
        val code: Int?,
        val message: String?,
        /** The exception the failure came from, if any. */
        val exception: Throwable? = null,
    ) {
        constructor(source: Error) : this(source.code, source.message, source.exception)

        /** The same text as [message]. */
        val errorMessage: String?
            get() = message
    }

    companion object {
        @JvmStatic
        fun <T> success(data: T?): OperationResult<T> = OperationResult(true, data, null)

        @JvmStatic
        fun <T> failure(error: Error): OperationResult<T> = OperationResult(false, null, error)
    }
}
