/*
 * Lowercases typed or pasted text in a text field. When the source range holds no uppercase
 * character it returns null, which keeps the input unchanged; otherwise it returns a lowercased
 * copy of that range, with spans copied over when the source is Spanned.
 */
package app.forms

import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import java.util.Locale

class LowercaseInputFilter : InputFilter {
    override fun filter(
        source: CharSequence, start: Int, end: Int,
        dest: Spanned?, dstart: Int, dend: Int
    ): CharSequence? {
        for (i in start until end) {
            if (source[i].isUpperCase()) {
                val chars = CharArray(end - start)
                TextUtils.getChars(source, start, end, chars, 0)
                var filteredText: CharSequence = String(chars).lowercase(Locale.getDefault())
                if (source is Spanned) {
                    val spannableString = SpannableString(filteredText)
                    TextUtils.copySpansFrom(source, start, end, null, spannableString, 0)
                    filteredText = spannableString
                }
                return filteredText
            }
        }
        return null
    }
}
