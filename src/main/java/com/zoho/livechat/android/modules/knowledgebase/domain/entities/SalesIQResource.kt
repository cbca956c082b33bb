package com.zoho.livechat.android.modules.knowledgebase.domain.entities

/** A knowledge base resource: an article's content, or a search result pointing at one. */
sealed class SalesIQResource {

    /** How often an article was viewed, liked and disliked. */
    data class Stats(val viewed: Int = 0, val liked: Int = 0, val disliked: Int = 0)

    data class Data(
        val id: String?,
        val title: String?,
        val content: String? = null,
        val categoryId: String? = null,
        val categoryName: String? = null,
        val stats: Stats? = null,
        val modifiedTime: Long = 0L,
    ) : SalesIQResource()

    data class Search(
        val id: String?,
        val title: String?,
        val categoryName: String? = null,
    ) : SalesIQResource()
}
