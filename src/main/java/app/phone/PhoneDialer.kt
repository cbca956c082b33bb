/*
 * Starts phone calls and turns a TextView's text into a tappable number. callNumber trims the
 * input, builds an ACTION_CALL intent and launches it only when CALL_PHONE is granted.
 * linkifyPhoneNumber puts a ClickableSpan on the text, and a tap on it opens the dialer through
 * ACTION_DIAL.
 */
package app.phone

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.calvelia.nfresponder.apis.utils.threading.JobManager

object PhoneDialer {

    private fun startActivitySafely(context: Context, intent: Intent) {
        context.startActivity(intent)
    }

    /**
     * Returns true once a non-empty trimmed number exists, even if the permission check then stops
     * the launch. Returns false for null, all-whitespace input or any thrown exception.
     */
    fun callNumber(context: Context, phoneNo: String?): Boolean {
        try {
            if (phoneNo != null) {
                val digitPart: String = phoneNo
                var start = 0
                var end = digitPart.length - 1
                var firstNonSeparatorFound = false

                // Trims leading and trailing characters up to and including the space
                while (start <= end) {
                    val charToCheck = if (firstNonSeparatorFound) digitPart[end] else digitPart[start]
                    // Any character with code 32 or lower counts as a separator. For example, "
                    // 555 " ends with start=2 and end=4, which gives "555".
                    val isSeparator = charToCheck.code <= 32

                    if (!firstNonSeparatorFound) {
                        // The loop first advances start past the leading separators. After that it
                        // moves end back past the trailing ones.
                        if (isSeparator) start++ else firstNonSeparatorFound = true
                    } else {
                        if (isSeparator) end-- else break
                    }
                }

                // For all-separator input such as "   ", start reaches 3 while end stays at 2. The
                // substring is then empty, so the method returns false.
                val trimmedNumber = digitPart.subSequence(start, end + 1).toString()
                    .takeIf { it.isNotEmpty() } ?: return false

                val intentCall = Intent(Intent.ACTION_CALL)
                    .putExtra(Intent.EXTRA_PHONE_NUMBER, trimmedNumber)
                intentCall.data = Uri.parse("tel:$trimmedNumber")
                intentCall.flags = Intent.FLAG_ACTIVITY_NO_USER_ACTION or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    // The activity start is handed to JobManager.runMain and is not run inline.
                    JobManager.runMain { startActivitySafely(context, intentCall) }
                }
                return true
            }
        } catch (_: Exception) {
        }

        return false
    }

    fun linkifyPhoneNumber(dataView: TextView) {
        // This is null when the text is blank. A blank text gives a zero-length span, so nothing
        // is clickable.
        val phoneText = dataView.text
            ?.toString()
            ?.takeIf { it.isNotBlank() }
        val spannableString = SpannableString(dataView.text)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val callIntent = Intent(Intent.ACTION_DIAL).apply {
                    // ACTION_DIAL only opens the dialer with the number filled in, so it needs no
                    // call permission.
                    data = Uri.parse("tel:$phoneText")
                }
                dataView.context.startActivity(callIntent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = Color.BLUE
            }
        }
        spannableString.setSpan(
            clickableSpan,
            0,
            phoneText?.length ?: 0,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        dataView.text = spannableString
        // Without LinkMovementMethod, taps never reach the ClickableSpan.
        dataView.movementMethod = LinkMovementMethod.getInstance()
    }
}
