package results

/** The result handed to the app's chat callbacks. */
typealias SalesIQResult<T> = conversations.entities.Result2<T>
