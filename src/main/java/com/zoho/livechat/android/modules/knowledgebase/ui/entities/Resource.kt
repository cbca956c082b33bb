package com.zoho.livechat.android.modules.knowledgebase.ui.entities

import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource

/** An article as the knowledge base screens show it, with what the visitor did with it. */
data class Resource(
    val data: SalesIQResource.Data,
    val isLiked: Boolean = false,
    val isDisliked: Boolean = false,
)
