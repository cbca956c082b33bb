package app.chat.format

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/** Shows a sender's name in a colour of its own, the same colour for the same name every time. */
class NameSpanFormatter private constructor() {

    private val colours = intArrayOf(0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFFE53935.toInt(), 0xFF8E24AA.toInt(), 0xFFFB8C00.toInt(), 0xFF00897B.toInt())

    fun createSpannable(result: Message.MessageResult?): Spannable {
        val name = result?.name.orEmpty()
        val spannable = SpannableString(name)
        if (name.isNotEmpty()) {
            val colour = colours[Math.floorMod(name.hashCode(), colours.size)]
            spannable.setSpan(ForegroundColorSpan(colour), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    companion object {
        @get:JvmName("instanceValue") private val instance by lazy { NameSpanFormatter() }

        @JvmStatic
        fun getInstance(): NameSpanFormatter = instance
    }
}
