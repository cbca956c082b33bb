package app.text2

/**
 * Returns range.start unchanged if it is on whitespace or not below end. For "ab cd" with range
 * 0..5, this returns 2.
 */
fun findWordEnd(text: CharSequence, range: MutableRange): Int{
    var currentValue = range.start
    if (currentValue < range.end && !text[currentValue].isWhitespace()) { // is on non whitespace...
        while (++currentValue < range.end && !text[currentValue].isWhitespace()) { // Look-ahead until whitespace...
        }
    }
    return currentValue
}
fun consumeWord(text: CharSequence, range: MutableRange): CharSequence {
    val end = findWordEnd(text, range)
    val word = text.subSequence(range.start, end)
    // The range moves past the word; on whitespace the result is empty.
    range.start = end
    return word
}
fun skipWhitespace(text: CharSequence, range: MutableRange){
    var currentValue = range.start
    if (currentValue < range.end && text[currentValue].isWhitespace()) { // is on whitespace...
        while (++currentValue < range.end && text[currentValue].isWhitespace()) { // Look-ahead until non whitespace...
        }
        // Only written when start was on whitespace.
        range.start = currentValue
    }
}

// Skips leading whitespace and tabs, returning the index of the first other character
fun skipSpacesAndTabs(text: CharSequence, startInx: Int, endInx: Int): Int {
    var inx = startInx
    while (inx < endInx) {
        val c = text[inx]
        if (c.isWhitespace() || c == '\t')
            inx++
        else
            break
    }
    // Returns endInx when every character is skipped.
    return inx
}
