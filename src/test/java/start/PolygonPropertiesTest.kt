package start

import android.graphics.Color
import com.calvelia.nfresponder.apis.features.map.model.PolygonProperties
import org.junit.Assert.assertEquals
import org.junit.Test

/** A polygon of the supervisor map whose feature names no fill colour is drawn without a fill. */
class PolygonPropertiesTest {

    @Test
    fun aPolygonWithoutFillColour() {
        assertEquals(Color.TRANSPARENT, PolygonProperties(null, "Riverside Station", "Station", null, 0.4f).getFillArgb())
    }
}
