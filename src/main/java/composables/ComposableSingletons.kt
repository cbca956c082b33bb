package composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.s_2
import resources.formatResource
import b4.v_2
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.ui.buildingblocks.nfc.NfcScanBottomSheetContent
import r2.d0_2

/**
 * Composable lambdas used by the NFC scan bottom sheet.
 */
internal object ComposableSingletons {
    /**
     * Held in an object so each lambda is one shared instance across recompositions. The callback
     * given to the sheet does nothing.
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
     * The RowScope receiver lets this be passed as Material Button content.
     */
    val cancelButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(
            formatResource(R.string.cancel),
            color = d0_2.b.j(),
            fontSize = v_2.e(15),
            fontWeight = s_2.b.e()
        )
    }
}
