package com.calvelia.nfresponder.apis.model.alert_model

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * An incident pushed with more than ten seconds left (AlertModel's new-incident push) is timed: once its time is up,
 * its alarm's end or expiry is reported.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class IncidentExpirationManagerTest {

    @Test
    fun anIncidentElevenSecondsAwayIsReportedWhenItsTimeIsUp() {
        val manager = IncidentExpirationManager(ApplicationProvider.getApplicationContext())
        val reported = CountDownLatch(1)
        manager.setOnExpired { _, incidentId -> if (incidentId == 7101L) reported.countDown() }
        assertTrue(manager.registerIncident(7101L, 11))
        assertTrue("incident 7101 reported once its 11 s were up", reported.await(30, TimeUnit.SECONDS))
    }
}
