// Stand-in for the Compose string look-up of the Applanga localization SDK (com.applanga.android), which no
// registry serves. The string comes from the app's own Android resources.
package com.applanga.android

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable

@Composable
fun stringResource(@StringRes id: Int): String = androidx.compose.ui.res.stringResource(id)
