/*
 * Holds the row-scoped text slots for the forgot-password next and cancel controls. Each is a
 * white label read through formatResource and upper-cased before it is displayed.
 */
package login.forgot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.resources.formatResource
import com.calvelia.nfresponder.apis.R

object ForgotPassComposables {

    /**
     * Only this label sets a 15sp bold style; the cancel label keeps the Text defaults apart from
     * its colour.
     */
    val nextLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = formatResource(R.string.tv_next).uppercase(),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    val cancelLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = formatResource(R.string.cancel).uppercase(),
            color = Color.White,
        )
    }
}
