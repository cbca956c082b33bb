package app.net.model

import com.google.gson.Gson
import com.pelberen.sdk.models.sip.TransportType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The SIP transport settings of the push-to-talk registration reach the SDK's settings under their own names. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RegistrationResponseTest {

    @Test
    fun transportPortAndTypeKeepTheirFields() {
        val response = Gson().fromJson("""{"userName":"ann","transportPort":5070,"sipTransportType":1}""", RegistrationResponse::class.java)

        val settings = response.toSettingsModel()

        assertEquals(5070.toShort(), settings.transportPort)
        assertEquals(TransportType.TCP, settings.sipTransportType)
    }
}
