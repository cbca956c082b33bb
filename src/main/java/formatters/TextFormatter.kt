package formatters

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan

/**
 * Turns the chat's light markup into styled text: *bold*, _italic_ and ~struck~; the markers are removed.
 */
class TextFormatter private constructor() {

    private val rules = listOf(
        '*' to { StyleSpan(Typeface.BOLD) },
        '_' to { StyleSpan(Typeface.ITALIC) },
        '~' to { StrikethroughSpan() },
    )

    fun formatAsSpannable(text: CharSequence?): SpannableStringBuilder {
        val builder = SpannableStringBuilder(text ?: "")
        for ((marker, span) in rules) {
            var start = indexOf(builder, marker, 0)
            while (start >= 0) {
                val end = indexOf(builder, marker, start + 1)
                if (end < 0) break
                if (end == start + 1) { start = indexOf(builder, marker, end + 1); continue }
                builder.delete(end, end + 1)
                builder.delete(start, start + 1)
                builder.setSpan(span(), start, end - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                start = indexOf(builder, marker, end - 1)
            }
        }
        return builder
    }

    fun format(text: CharSequence?): CharSequence = formatAsSpannable(text)

    private fun indexOf(text: CharSequence, c: Char, from: Int): Int {
        for (i in from until text.length) if (text[i] == c) return i
        return -1
    }

    companion object {
        @get:JvmName("instanceValue") private val instance by lazy { TextFormatter() }

        @JvmStatic
        fun getInstance(): TextFormatter = instance
    }
}
