package com.calvelia.nfresponder.apis.ui.notifications

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.calvelia.nfresponder.apis.model.pushnotifications.IncidentPushData
import com.calvelia.nfresponder.apis.model.pushnotifications.PNData
import com.calvelia.nfresponder.apis.model.pushnotifications.PushSupport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * An SLA push carries its escort time as "MM/dd/yyyy hh:mm:ss AM" in UTC; on a phone whose language is Korean (other
 * AM/PM markers) the notification's text still counts the minutes to it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationTextFormatterLocaleTest {

    @Test
    fun slaTextOnAKoreanPhone() {
        val before = Locale.getDefault()
        val escort = SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(System.currentTimeMillis() + 10 * 60_000L + 20_000L))
        Locale.setDefault(Locale.KOREA)
        try {
            val push = IncidentPushData(PNData(PushSupport.PUSH_NEW).apply {
                tagNumber = 160
                missionId = 7001
                escortActivationTime = escort
            }).apply { missionTitle = "Fallen tree" }
            val text = NotificationTextFormatter(ApplicationProvider.getApplicationContext()).buildMessageText(push)
            // The "over by N min" wording is chosen only once the escort time was read.
            assertTrue(text, text.contains(" SLA over by ") && text.endsWith(": Fallen tree"))
        } finally {
            Locale.setDefault(before)
        }
    }
}
