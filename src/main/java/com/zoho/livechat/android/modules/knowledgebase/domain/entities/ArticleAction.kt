package com.zoho.livechat.android.modules.knowledgebase.domain.entities

/** What the visitor did with an article: viewed it, or found it helpful or not. */
enum class ArticleAction {
    Viewed,
    Liked,
    Disliked,
}
