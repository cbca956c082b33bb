/*
 * Holds the two composable label lambdas used by the reset-password buttons. Each one renders a
 * localized string, uppercased, in white text.
 */
package login.newpass.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.resources.formatResource
import com.calvelia.nfresponder.apis.R
import java.util.Locale

internal object ResetPassButtonSingletons {
  /**
   * Stored as a value on an object, so one lambda instance is reused. Callers invoke it with their
   * button's RowScope as receiver. Locale.ROOT keeps the uppercasing independent of the device
   * language.
   */
  val confirmButtonLabel: @Composable RowScope.() -> Unit = {
    val content = formatResource(R.string.confirm).uppercase(Locale.ROOT)
    Text(content, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
  }

  val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    val content = formatResource(R.string.cancel).uppercase(Locale.ROOT)
    Text(content, color = Color.White)
  }
}
