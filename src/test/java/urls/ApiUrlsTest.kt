package urls

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The organisation's logo address is encoded so that it still names the file the server holds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiUrlsTest {

    @Test
    fun aSpaceInThePathStaysASpace() {
        assertEquals("https://cdn.example.test/org%20logos/main%20logo.png",
            ApiUrls.encodeUri("https://cdn.example.test/org logos/main logo.png"))
    }
}
