package effects

import android.text.Html

/** Prepares the texts shown about a file: names arrive HTML-escaped from the chat's server. */
class AssetDetailsEffect private constructor() {

    /** [text] with its HTML entities turned back into characters ("a &amp; b" gives "a & b"). */
    fun decode(text: String?): CharSequence = if (text == null) "" else Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString()

    companion object {
        @get:JvmName("instanceValue") private val instance by lazy { AssetDetailsEffect() }

        @JvmStatic
        fun getInstance(): AssetDetailsEffect = instance
    }
}
