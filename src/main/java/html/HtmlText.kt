/*
 * Converts a stored HTML string to styled Spanned text in legacy mode.
 */
package html

import android.text.Html
import android.text.Spanned

class HtmlText(private val htmlStr: String) {

    fun toSpanned() : Spanned {
        return Html.fromHtml(htmlStr, Html.FROM_HTML_MODE_LEGACY, null, null)
    }
}
