/*
 * Holds two fixed composable lambdas that fill a button row with a save or a cancel label; each is
 * built once as a property, so every button that passes one reuses the same lambda instance.
 */
package app.newlog.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.applanga.android.stringResource
import com.calvelia.nfresponder.apis.R

object ComposableSingletons {
    /**
     * Uses the same 16 sp text and padding as the cancel label, and only the string and color
     * differ, so keep the two in step when restyling.
     */
    val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.save),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
        )
    }

    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = Color(0xFF29A3CC),
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}
