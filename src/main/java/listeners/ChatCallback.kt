package listeners

import conversations.entities.Result2

/** Receives the result of an asynchronous chat request. */
fun interface ChatCallback<T> {
    fun onResult(result: Result2<out T?>)
}
