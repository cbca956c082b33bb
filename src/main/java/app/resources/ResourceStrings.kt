package app.resources

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable

// Compose look-ups of the app's strings; like formatResource they go through the localized strings.

@Composable
fun stringResource(@StringRes id: Int, vararg formatArgs: Any?): String = formatResource(id, *formatArgs)

@Composable
fun localisedStringResource(@StringRes id: Int, vararg formatArgs: Any?): String = formatResource(id, *formatArgs)

/** The string this resource id names; empty when there is no id. */
@Composable
fun Int?.getStringValue(): String = if (this == null) "" else formatResource(this)
