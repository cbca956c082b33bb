/*
 * A completion callback that does nothing, for places that require a () -> Unit.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

internal object NoOpCompletion : () -> Unit {
    override operator fun invoke() = Unit
}
