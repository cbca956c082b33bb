/*
 * Holds three composable lambdas as values on a single object, so each lambda instance is created
 * once and reused. The surface lambda places the scan sheet lambda inside a material Surface, and
 * the cancel lambda draws a bold white 15sp label.
 */
package composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import app.resources.formatResource
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.buildingblocks.nfc.NfcScanBottomSheetContent

/**
 * Composable lambdas used by the NFC scan bottom sheet.
 */
internal object ComposableSingletons {
    /**
     * Passes an empty lambda as the only argument, so that callback does nothing when it fires
     * here.
     */
    val scanSheetContent: @Composable () -> Unit = {
        NfcScanBottomSheetContent(
            {}
        )
    }

    val surfaceContent: @Composable () -> Unit = {
        Surface(content = scanSheetContent)
    }

    /**
     * The RowScope receiver lets this be passed to any row-scoped content slot; the label comes
     * from the cancel string resource through formatResource.
     */
    val cancelButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(
            formatResource(R.string.cancel),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
