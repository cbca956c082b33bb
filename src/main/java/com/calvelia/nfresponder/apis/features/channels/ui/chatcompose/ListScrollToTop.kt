/*
 * Jumps the given list straight to its first item, without animation, inside a coroutine.
 */
package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

class ListScrollToTop(private val state: LazyListState) {
    suspend fun CoroutineScope.invokeSuspend() {
        state.scrollToItem(0)
    }
}
