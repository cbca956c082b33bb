package app.resources

import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import app.localization.LocalizedStrings

@Composable
@ReadOnlyComposable
private fun currentResources(): Resources {
    // read the configuration so callers are recomposed when it changes
    LocalConfiguration.current
    return LocalContext.current.resources
}

@Composable
fun UiText.resolveText(): String = when (this) {
    is PlainText        -> value
    is StringResource   -> formatResource(id)
}

@Composable
fun formatResource(@StringRes id: Int, vararg formatArgs: Any?): String {
    val r = currentResources()
    // A null from LocalizedStrings falls back to Applanga.getString with the same resources, id and arguments.
    return LocalizedStrings.lookupString(r, id, *formatArgs)
        ?: com.applanga.android.Applanga.getString(r, id, *formatArgs)
}
