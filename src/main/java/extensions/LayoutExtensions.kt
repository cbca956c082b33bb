package extensions

import android.view.View

/** Shows this section. */
fun View.expand() {
    visibility = View.VISIBLE
}

/** Hides this section. */
fun View.collapse() {
    visibility = View.GONE
}

/** Turns an expand arrow to point up while its section is expanded, down otherwise. */
fun rotateArrow(arrow: View, expanded: Boolean) {
    arrow.animate().rotation(if (expanded) 180f else 0f).setDuration(200L).start()
}

/** The index of the [n]th (counting from 1) occurrence of [ch] in [text]; -1 when there are fewer. */
fun indexOfNth(text: String, ch: Char, n: Int): Int {
    var index = -1
    repeat(n) {
        index = text.indexOf(ch, index + 1)
        if (index < 0) return -1
    }
    return index
}
