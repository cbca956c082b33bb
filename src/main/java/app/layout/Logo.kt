package app.layout

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.calvelia.nfresponder.apis.R

/**
 * The app logo at the top of the sign-in screens. It takes no weight, so the content below it gets
 * the remaining height.
 */
@Composable
fun Logo() {
    Image(
        painter = painterResource(id = R.drawable.wl_logo),
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 48.dp, bottom = 24.dp)
            .height(96.dp),
    )
}
