package app.view

/**
 * Returns the index of the [n]-th occurrence of [ch] in this string, searching from
 * index 1 onwards (the first character is never counted), or -1 if there are fewer
 * than [n] such occurrences. Returns 0 when [n] < 1.
 */
fun String.indexOfNth(ch: Char, n: Int): Int {
    var index = 0
    var count = 0
    while (-1 < index && count < n) {
        // Starting at index + 1 skips position 0 and never finds the previous match again.
        index = indexOf(ch, index + 1)
        count++
    }
    return index
}
