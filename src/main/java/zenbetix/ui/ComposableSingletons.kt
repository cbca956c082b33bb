/*
 * Keeps fixed composable lambdas that are passed as slot content: a loading view for Coil's
 * subcompose image loading state, and three button labels. Each label is a Text with 16dp/6dp
 * padding, 16sp size and medium weight. Because these are vals of an object, each lambda is
 * created once and the same instance is passed on every recomposition.
 */
package zenbetix.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.applanga.android.stringResource
import com.calvelia.nfresponder.apis.R
import compose.components.LoadingView

internal object ComposableSingletons {
  /**
   * The Loading state parameter is not used; the same LoadingView appears for every load.
   */
  val loadingIndicator: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    LoadingView()
  }

  val tryAgainLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.try_again),
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
      color = Color.White,
      fontSize = 16.sp,
      fontWeight = FontWeight.Medium,
    )
  }

  /**
   * Only this label differs from the other two, using a blue colour instead of white.
   */
  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.cancel),
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
      color = Color(0xFF29A3CC),
      fontSize = 16.sp,
      fontWeight = FontWeight.Medium,
    )
  }

  val okLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.ok),
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
      color = Color.White,
      fontSize = 16.sp,
      fontWeight = FontWeight.Medium,
    )
  }
}
