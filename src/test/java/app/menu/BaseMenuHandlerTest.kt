package app.menu

import androidx.appcompat.app.AppCompatActivity
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoState
import com.calvelia.nfresponder.apis.controllers.videocontroller.VideoStateMachine
import com.calvelia.nfresponder.apis.model.systemstate.SystemState
import com.calvelia.nfresponder.apis.model.systemstate.SystemStateRegistrar
import com.calvelia.nfresponder.apis.ui.screens.navigators.Navigators
import com.calvelia.nfresponder.apis.utils.callbacks.CallbackRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.lang.ref.Reference

/**
 * The menu handler of a destroyed activity (MainActivity detaches it in onDestroy) no longer invalidates that
 * activity's menu when the system state or the video state changes.
 */
@RunWith(RobolectricTestRunner::class)
class BaseMenuHandlerTest {

    class Host : AppCompatActivity() {
        var invalidations = 0
        override fun invalidateOptionsMenu() {
            invalidations++
        }
    }

    @Test
    fun detachedHandlerLeavesTheMenuAlone() {
        val host = Robolectric.buildActivity(Host::class.java).get()
        val handler = BarButtonsMenuHandler(host, Navigators(host) { _, _, _ -> })
        handler.detachMenu()

        (CallbackRegistry.getInstance().getOrCreate("SystemStateRegistrar", SystemStateRegistrar::class.java) as SystemStateRegistrar)
            .dispatchStateChanged("StateChangeEvent", this, SystemState.currentWorkStatus, SystemState.currentPreparedness)
        VideoStateMachine.getMachine().changeState(VideoState.SHUTTING_DOWN)
        ShadowLooper.idleMainLooper()

        assertEquals(0, host.invalidations)
        Reference.reachabilityFence(handler)
    }
}
