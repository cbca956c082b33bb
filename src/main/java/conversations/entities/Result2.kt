/*
 * Keeps either the data or a ChatError in one untyped field, and decides which one it holds by
 * checking the type on each read.
 */
package conversations.entities

/**
 * A class which holds a result or error.
 */
class Result2<ResultType> private constructor(private val value: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun getValue(): ResultType? {
    return if (value is ChatError || value == null) {
      null
    } else {
      value as ResultType?
    }
  }

  fun getError(): ChatError? {
    return if (value is ChatError) {
      value
    } else {
      null
    }
  }

  /**
   * Null data still counts as success, while a ChatError passed to success reads as an error.
   */
  fun isSuccess(): Boolean {
    return value !is ChatError
  }

  companion object {
    @JvmStatic
    fun <ResultType> success(data: ResultType): Result2<ResultType> {
      return Result2<ResultType>(value = data)
    }

    @JvmStatic
    fun <ResultType> error(error: ChatError): Result2<ResultType> {
      return Result2<ResultType>(value = error)
    }
  }
}
