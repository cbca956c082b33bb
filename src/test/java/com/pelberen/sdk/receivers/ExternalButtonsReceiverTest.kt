package com.pelberen.sdk.receivers

import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import app.helpers.EventBusRegistry
import app.intent2.PttEvent
import com.pelberen.sdk.models.EventBusType
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A rugged device's talk-toggle key (key code 286) reaches the app as KEY_EVENT broadcasts, one when the key goes
 * down and one when it comes up. One press and release turns talking on and leaves it on; a broadcast without a key
 * event is ignored.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExternalButtonsReceiverTest {

    private val talk = mutableListOf<Boolean>()

    @Subscribe
    fun onEvent(e: PttEvent) {
        talk.add(e.pressed)
    }

    @Before
    fun listen() {
        EventBusRegistry.registerFor(this, EventBusType.GENERAL)
    }

    @After
    fun stopListening() {
        EventBusRegistry.unregisterAll(this)
    }

    private fun keyEvent(action: Int): Intent =
        Intent("android.intent.action.KEY_EVENT").putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, 286))

    @Test
    fun toggleKeyPressAndReleaseTurnsTalkingOnOnce() {
        val receiver = ExternalButtonsReceiver()
        val app = ApplicationProvider.getApplicationContext<Application>()

        receiver.onReceive(app, keyEvent(KeyEvent.ACTION_DOWN))
        receiver.onReceive(app, keyEvent(KeyEvent.ACTION_UP))

        assertEquals(listOf(true), talk)
    }

    @Test
    fun keyEventBroadcastWithoutKeyIsIgnored() {
        ExternalButtonsReceiver().onReceive(
            ApplicationProvider.getApplicationContext<Application>(),
            Intent("android.intent.action.KEY_EVENT")
        )

        assertEquals(emptyList<Boolean>(), talk)
    }
}
