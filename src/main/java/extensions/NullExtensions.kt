package extensions

import android.view.View

fun Any?.isNotNull(): Boolean = this != null

fun CharSequence?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()

fun Int?.orZero(): Int = this ?: 0

fun Long?.orZero(): Long = this ?: 0L

fun View?.hide() {
    this?.visibility = View.GONE
}

fun View?.show() {
    this?.visibility = View.VISIBLE
}
