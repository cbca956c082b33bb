package com.calvelia.nfresponder.apis.features.channels.ui.chatcompose

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

class PageScrollCollector(
    private val model: ChatComposeViewModel,
    private val isExpanded: State<Boolean>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        // lastIndex and totalCount arrive as one pair per emission.
        val (lastIndex, totalCount) = value
        // Ask for the next page once the list is scrolled to within four items of its end.
        if (totalCount > 0 && lastIndex >= totalCount - 4 && !isExpanded.value) {
            model.loadHistory()
        }
    }
}
