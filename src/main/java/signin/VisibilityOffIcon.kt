package signin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The crossed-out eye shown when the password text is hidden; pairs with [VisibilityIcon].
 */
val VisibilityOffIcon: ImageVector
    get() = Icons.Filled.VisibilityOff
