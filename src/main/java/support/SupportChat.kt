package support

import android.content.Intent

/**
 * Reaching the support team by mail when the live support chat can't be opened: the user's name
 * heads the subject, the opening question fills the body, and the support addresses are the
 * recipients. The user picks the mail app.
 */
object SupportChat {
    fun createIntent(greetingName: String, question: String, recipients: Array<String>): Intent {
        val mail = Intent(Intent.ACTION_SEND).apply {
            type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, recipients)
            putExtra(Intent.EXTRA_SUBJECT, greetingName)
            putExtra(Intent.EXTRA_TEXT, question)
        }
        return Intent.createChooser(mail, null)
    }
}
